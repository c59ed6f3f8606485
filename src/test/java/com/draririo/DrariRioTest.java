/*
 * Runs SmallBank calls end to end through Host.run and checks two things: the label each run
 * returns, and the name=amount states both vaults hold afterwards. The network and its vaults live
 * across all tests, so each test uses its own account ids to avoid touching states made by the
 * others.
 */
package com.draririo;

import static org.hamcrest.CoreMatchers.hasItems;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import java.util.Arrays;

import net.corda.testing.node.StartedMockNode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Each SmallBank function run by PartyA in one shared MockNetwork, PartyB the counterparty
public class DrariRioTest {

  /**
   * Created once before the first test; its nodes are stopped once after the last one.
   */
  private static Host host;

  @BeforeClass
  public static void startNetwork() {
    host = new Host();
  }

  @AfterClass
  public static void stopNetwork() {
    host.network.stopNodes();
  }

  // Both vaults hold these name=amount states
  private static void assertStates(final String... states) {
    for (StartedMockNode node : Arrays.asList(host.partyA, host.partyB)) {
      // hasItems only requires these entries to be among the states, so accounts left by other
      // tests do not matter.
      assertThat(host.states(node), hasItems(states));
    }
  }

  @Test
  public void createAccount() throws Exception {
    // Host.run answers with the last progress-step label reached; here that label carries the
    // call's last word, t1.
    assertEquals("createAccount t1", host.run("CreateAccount c c 100 50 t1"));
    assertStates("c_checking=100", "c_savings=50");
  }

  @Test
  public void depositChecking() throws Exception {
    host.run("CreateAccount d d 100 50 t");
    assertEquals("depositChecking t2", host.run("DepositChecking d 30 t2"));
    assertStates("d_checking=130", "d_savings=50");
    // Past the vault's default page of 200 states the account is still found
    for (int i = 0; i < 100; i++) {
      // 100 accounts of two states each add 200 states, which pushes the vault past one default
      // page.
      host.run("CreateAccount d"+i+" d"+i+" 0 0 t");
    }
    // The flow must still find the current d_checking of 130 and turn it into 131.
    assertEquals("depositChecking t2", host.run("DepositChecking d 1 t2"));
    assertStates("d_checking=131");
  }

  @Test
  public void transactSavings() throws Exception {
    host.run("CreateAccount s s 100 50 t");
    assertEquals("transactSavings t3", host.run("TransactSavings s 20 t3"));
    assertStates("s_checking=100", "s_savings=30");
  }

  @Test
  public void writeCheckCostsOneMoreOverTheCombinedBalance() throws Exception {
    host.run("CreateAccount w w 100 50 t");
    // 40 fits within checking's 100, so it is simply subtracted: 100 - 40 = 60.
    assertEquals("writeCheck t4", host.run("WriteCheck w 40 t4"));
    assertStates("w_checking=60", "w_savings=50");
    // 200 exceeds the combined 60 + 50 = 110, so one more is charged: 60 - 200 - 1 = -141, and
    // savings stay untouched.
    assertEquals("writeCheck t5", host.run("WriteCheck w 200 t5"));
    assertStates("w_checking=-141", "w_savings=50");
  }

  @Test
  public void sendPayment() throws Exception {
    host.run("CreateAccount p p 100 0 t");
    host.run("CreateAccount q q 10 0 t");
    // 30 moves from p's checking to q's: 100 - 30 = 70, and 10 + 30 = 40.
    assertEquals("sendPayment t6", host.run("SendPayment p q 30 t6"));
    assertStates("p_checking=70", "q_checking=40");
  }

  @Test
  public void balance() throws Exception {
    host.run("CreateAccount b b 1 2 t");
    assertEquals("balance t7", host.run("Balance b t7"));
  }

  @Test
  public void amalgamate() throws Exception {
    host.run("CreateAccount m m 100 50 t");
    host.run("CreateAccount n n 10 0 t");
    assertEquals("amalgamate t8", host.run("Amalgamate m n t8"));
    // m's 100 + 50 are zeroed on both of its accounts and added to n's checking: 10 + 150 = 160.
    assertStates("m_checking=0", "m_savings=0", "n_checking=160");
  }

  @Test
  public void unknownFunctionFails() throws Exception {
    // An unknown name fails the flow, so run returns the exception's message rather than a step
    // label.
    assertEquals("Not yet implemented function called", host.run("Withdraw c 1 t"));
  }

  @Test
  public void errorStepsLeaveTheAccountsAsTheyWere() throws Exception {
    host.run("CreateAccount e e 100 50 t");
    host.run("CreateAccount z z 0 0 t");
    // A missing account or a negative amount ends the run at an error label instead of producing
    // new balances.
    assertEquals("depositChecking/error t", host.run("DepositChecking none 1 t"));
    assertEquals("depositChecking/error t", host.run("DepositChecking e -1 t"));
    assertEquals("transactSavings/error t", host.run("TransactSavings none 1 t"));
    // 51 exceeds e's savings of 50, which reaches the balance-specific error.
    assertEquals("transactSavings/error/balance t", host.run("TransactSavings e 51 t"));
    assertEquals("writeCheck/error t", host.run("WriteCheck none 1 t"));
    assertEquals("writeCheck/error t", host.run("WriteCheck e -1 t"));
    assertEquals("sendPayment/error t", host.run("SendPayment e none 1 t"));
    assertEquals("sendPayment/error t", host.run("SendPayment e z -1 t"));
    // z has 0 in checking, so sending 1 reaches the sender-balance error.
    assertEquals("sendPayment/error/checkingBalanceSender t", host.run("SendPayment z e 1 t"));
    assertEquals("balance/error t", host.run("Balance none t"));
    assertEquals("amalgamate/error t", host.run("Amalgamate e none t"));
    // None of the error calls above changed any balance.
    assertStates("e_checking=100", "e_savings=50", "z_checking=0", "z_savings=0");
  }
}
