/*
 * Checks only the contract's state counts through Corda's ledger DSL. It uses one-unit states
 * owned by PartyA with PartyB as counterparty, and PartyB's key as the signer.
 */
package com.draririo.contracts;

import static net.corda.testing.node.NodeTestUtils.ledger;

import com.draririo.states.SmallBankState;

import java.security.PublicKey;
import java.util.Collections;

import net.corda.core.identity.CordaX500Name;
import net.corda.testing.core.TestIdentity;
import net.corda.testing.node.MockServices;

import org.junit.Test;

public class SmallBankContractTest {

  private final TestIdentity partyA = new TestIdentity(CordaX500Name.parse("O=PartyA,L=London,C=GB"));
  private final TestIdentity partyB = new TestIdentity(CordaX500Name.parse("O=PartyB,L=New York,C=US"));
  private final MockServices ledgerServices =
      new MockServices(Collections.singletonList("com.draririo"), partyA, partyB);
  private final String contract = SmallBankContract.class.getName();
  private final PublicKey signer = partyB.getPublicKey();

  /**
   * Any name works here, since the contract reads neither the name nor the amount.
   */
  private SmallBankState state(final String name) {
    return new SmallBankState(partyA.getParty(), Collections.singletonList(partyB.getParty()), name, 1);
  }

  @Test
  public void verifyWantsOneCommandAndItsStates() {
    ledger(ledgerServices, ledger -> {
      ledger.transaction(tx -> {
        tx.output(contract, state("a_checking"));
        tx.output(contract, state("a_savings"));
        // Without a command the transaction fails; once CreateAccount is added, its 0 inputs and 2
        // outputs verify.
        tx.fails();
        tx.command(signer, new SmallBankContract.CreateAccount());
        return tx.verifies();
      });
      ledger.transaction(tx -> {
        tx.output(contract, state("a_checking"));
        tx.command(signer, new SmallBankContract.DepositChecking());
        // DepositChecking needs one input and one output, and the input count is checked first, so
        // that message is the one expected.
        return tx.failsWith("1 input states expected");
      });
      ledger.transaction(tx -> {
        tx.input(contract, state("a_checking"));
        tx.input(contract, state("b_checking"));
        tx.output(contract, state("a_checking"));
        tx.command(signer, new SmallBankContract.SendPayment());
        // Two inputs suit SendPayment, so only the output count fails, with 1 given instead of 2.
        return tx.failsWith("2 output states expected");
      });
      return null;
    });
  }
}
