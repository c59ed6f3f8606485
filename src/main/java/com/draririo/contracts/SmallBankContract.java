/*
 * Checks a SmallBank transaction by its shape only: verify takes its single Commands command and,
 * from that command's class, works out how many input and output states must be present. It never
 * reads names, amounts or parties.
 */
package com.draririo.contracts;

import static net.corda.core.contracts.ContractsDSL.requireSingleCommand;

import net.corda.core.contracts.CommandData;
import net.corda.core.contracts.Contract;
import net.corda.core.transactions.LedgerTransaction;

public class SmallBankContract implements Contract {

  public interface Commands extends CommandData {}

  public static class CreateAccount implements Commands {}

  public static class DepositChecking implements Commands {}

  public static class TransactSavings implements Commands {}

  public static class WriteCheck implements Commands {}

  public static class SendPayment implements Commands {}

  public static class Amalgamate implements Commands {}

  // Each command takes and gives the states that its DrariRio function builds
  @Override
  public void verify(final LedgerTransaction tx) {
    // Throws unless exactly one command of a Commands class is present.
    Commands command = requireSingleCommand(tx.getCommands(), Commands.class).getValue();

    int outputs = 1;
    if (command instanceof CreateAccount || command instanceof SendPayment) {
      outputs = 2;
    } else if (command instanceof Amalgamate) {
      outputs = 3;
    }
    // CreateAccount makes both accounts from nothing, so it takes 0 inputs and gives 2 outputs.
    // Every other command consumes as many states as it outputs; Amalgamate, for example, takes 3
    // in and gives 3 out.
    int inputs = (command instanceof CreateAccount) ? 0 : outputs;

    if (tx.getInputStates().size() != inputs) {
      throw new IllegalArgumentException(inputs+" input states expected");
    }
    if (tx.getOutputStates().size() != outputs) {
      throw new IllegalArgumentException(outputs+" output states expected");
    }
  }
}
