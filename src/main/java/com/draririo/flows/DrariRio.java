/*
 * Runs one of seven bank-account operations as a Corda flow over SmallBankState records in the
 * node's vault, with the operation chosen by a function name given at construction. The
 * constructor builds progress steps for that operation, labelled with the last argument, and
 * call() dispatches on the same name to a private handler. Each handler reads one page of
 * SmallBankState using the shared query criteria, page spec and sort, and finds accounts by name
 * (account id plus a checking or savings suffix). On a lookup or input failure it sets an error
 * step and returns. Otherwise it builds a transaction that consumes the found states and outputs
 * updated ones, signs it, collects every counterparty's signature, finalises it through the
 * notary, and then sets the success step; Balance only reads.
 */
package com.draririo.flows;

import co.paralleluniverse.fibers.Suspendable;

import com.draririo.contracts.SmallBankContract;
import com.draririo.states.SmallBankState;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.corda.core.contracts.Command;
import net.corda.core.contracts.StateAndRef;
import net.corda.core.flows.CollectSignaturesFlow;
import net.corda.core.flows.FinalityFlow;
import net.corda.core.flows.FlowException;
import net.corda.core.flows.FlowLogic;
import net.corda.core.flows.FlowSession;
import net.corda.core.flows.InitiatingFlow;
import net.corda.core.flows.StartableByRPC;
import net.corda.core.identity.Party;
import net.corda.core.node.services.Vault;
import net.corda.core.node.services.vault.PageSpecification;
import net.corda.core.node.services.vault.QueryCriteria;
import net.corda.core.node.services.vault.QueryCriteriaUtils;
import net.corda.core.node.services.vault.Sort;
import net.corda.core.transactions.SignedTransaction;
import net.corda.core.transactions.TransactionBuilder;
import net.corda.core.utilities.ProgressTracker;
import net.corda.core.utilities.ProgressTracker.Step;

/**
 * InitiatingFlow lets the handlers open sessions with initiateFlow, and counterparties answer
 * through a flow registered as initiated by this class; StartableByRPC lets clients start it over
 * RPC.
 */
@InitiatingFlow
@StartableByRPC
public class DrariRio extends FlowLogic<Void> {

  /**
   * Positional arguments whose meaning depends on the function. The last element also labels the
   * progress steps, so it must exist for every function.
   */
  private final String args[];
  /**
   * Selects both the progress steps built in the constructor and the handler run by call(); a name
   * outside the seven known ones leaves progressTracker null and makes call() throw.
   */
  private final String function;
  /**
   * Stays null when the constructor receives null; every handler that builds a transaction passes
   * it to TransactionBuilder.
   */
  private Party notary;
  /**
   * Each counterparty is a participant on every output state, a required signer of every command,
   * and the target of one flow session per transaction.
   */
  private List<Party> counterParties;

  /**
   * Only the steps for the chosen function are created in the constructor; the rest stay null and
   * are never set on the tracker.
   */
  private Step writeCheck;
  private Step writeCheckError;

  private Step depositChecking;
  private Step depositCheckingError;

  private Step transactSavings;
  private Step transactSavingsError;
  private Step transactSavingsBalanceError;

  private Step sendPayment;
  private Step sendPaymentError;
  private Step sendPaymentBalanceError;

  private Step balance;
  private Step balanceError;

  private Step amalgamate;
  private Step amalgamateError;

  private Step createAccount;

  /**
   * Returned to the framework by getProgressTracker; success or failure of an operation is
   * reported only by the step this tracker is left on.
   */
  private ProgressTracker progressTracker;

  /**
   * Defaults for the vault query, kept unless the constructor supplies non-null replacements.
   * Handlers read just the one page they describe, so states beyond it are never matched.
   */
  QueryCriteria.VaultQueryCriteria vaultQueryCriteria = new QueryCriteria.VaultQueryCriteria();
  PageSpecification pageSpecification = new PageSpecification(QueryCriteriaUtils.DEFAULT_PAGE_NUM,
      QueryCriteriaUtils.MAX_PAGE_SIZE);
  Sort sort = new Sort(Collections.emptySet());

  /**
   * Account names are built from an id plus one of these suffixes, so one id yields two separate
   * records, for example "a_checking" and "a_savings".
   */
  private final static String checkingSuffix = "_checking";
  private final static String savingsSuffix = "_savings";

  public ProgressTracker getProgressTracker() {
    return progressTracker;
  }

  /**
   * For acctId "alice" this returns "alice_savings", the exact name the handlers compare against
   * SmallBankState.getName().
   */
  private String getSavings(String acctId) {
    return acctId+savingsSuffix;
  };

  /**
   * For acctId "alice" this returns "alice_checking".
   */
  private String getChecking(String acctId) {
    return acctId+checkingSuffix;
  }

  /**
   * Null values for notary, counterparties, query criteria, page spec or sort leave the field
   * defaults in place; function and args are always stored.
   */
  public DrariRio(final String functionConstructor, final List<String> args,
      final Party notaryConstructor, final List<Party> counterPartiesConstructor,
      final QueryCriteria.VaultQueryCriteria queryCriteriaConstructor,
      final PageSpecification pageSpecificationConstructor, final Sort sortConstructor) {

    if (queryCriteriaConstructor != null) {
      this.vaultQueryCriteria = queryCriteriaConstructor;
    }

    if (pageSpecificationConstructor != null) {
      this.pageSpecification = pageSpecificationConstructor;
    }

    if (sortConstructor != null) {
      this.sort = sortConstructor;
    }

    if (notaryConstructor != null) {
      this.notary = notaryConstructor;
    }

    if (counterPartiesConstructor != null) {
      this.counterParties = counterPartiesConstructor;
    }

    this.function = functionConstructor;
    // The list is copied into an array so handlers can index args positionally.
    this.args = args.toArray(new String[0]);

    // With an empty args list this index is -1, which throws ArrayIndexOutOfBoundsException before
    // any tracker exists.
    String signature = (this.args[this.args.length-1]);

    // Every step label carries the last argument, so runs with different final arguments produce
    // different step names. The success step is listed first, followed by the error steps.
    if ("WriteCheck".equals(this.function)) {
      writeCheck = new Step("writeCheck "+signature);
      writeCheckError = new Step("writeCheck/error "+signature);
      progressTracker = new ProgressTracker(writeCheck, writeCheckError);
    } else if ("DepositChecking".equals(this.function)) {
      depositChecking = new Step("depositChecking "+signature);
      depositCheckingError = new Step("depositChecking/error "+signature);
      progressTracker = new ProgressTracker(depositChecking, depositCheckingError);
    } else if ("TransactSavings".equals(this.function)) {
      transactSavings = new Step("transactSavings "+signature);
      transactSavingsError = new Step("transactSavings/error "+signature);
      transactSavingsBalanceError = new Step("transactSavings/error/balance "+signature);
      progressTracker = new ProgressTracker(transactSavings, transactSavingsError, transactSavingsBalanceError);
    } else if ("SendPayment".equals(this.function)) {
      sendPayment = new Step("sendPayment "+signature);
      sendPaymentError = new Step("sendPayment/error "+signature);
      sendPaymentBalanceError = new Step("sendPayment/error/checkingBalanceSender "+signature);
      progressTracker = new ProgressTracker(sendPayment, sendPaymentError, sendPaymentBalanceError);
    } else if ("Balance".equals(this.function)) {
      balance = new Step("balance "+signature);
      balanceError = new Step("balance/error "+signature);
      progressTracker = new ProgressTracker(balance, balanceError);
    } else if ("Amalgamate".equals(this.function)) {
      amalgamate = new Step("amalgamate "+signature);
      amalgamateError = new Step("amalgamate/error "+signature);
      progressTracker = new ProgressTracker(amalgamate, amalgamateError);
    } else if ("CreateAccount".equals(this.function)) {
      createAccount = new Step("createAccount "+signature);
      progressTracker = new ProgressTracker(createAccount);
    }
  }

  /**
   * Debits a check of args[1] from the checking account of args[0]. Both checking and savings must
   * exist, but only checking is consumed; savings is read just to judge overdraft.
   */
  @Suspendable
  private void WriteCheck(final String[] args) throws FlowException {
    String acctId = args[0];

    Vault.Page<SmallBankState> smallBankStatePage =
        getServiceHub().getVaultService().queryBy(SmallBankState.class, this.vaultQueryCriteria,
            this.pageSpecification, this.sort);

    List<StateAndRef<SmallBankState>> states = smallBankStatePage.getStates();

    Integer stateSavings = null;
    Integer stateChecking = null;

    boolean set = false;

    StateAndRef<SmallBankState> smallBankStateChecking = null;

    // The scan stops once both records are seen. Until then a later state with the same name
    // overwrites an earlier match.
    for (StateAndRef<SmallBankState> state : states) {
      if (state.getState().getData().getName().equals(getSavings(acctId))) {
        stateSavings = state.getState().getData().getAmount();
      }
      if (state.getState().getData().getName().equals(getChecking(acctId))) {
        stateChecking = state.getState().getData().getAmount();
        smallBankStateChecking = state;
      }
      if ((stateSavings != null) && (stateChecking != null)) {
        set = true;
        break;
      }
    }

    // A non-numeric amount throws NumberFormatException here, leaving no step set.
    int amount = Integer.parseInt(args[1]);

    // A missing account or a negative amount ends the flow at the error step without building a
    // transaction.
    if ((!set) || (amount < 0)) {
      progressTracker.setCurrentStep(writeCheckError);
      return;
    }

    TransactionBuilder txBuilder = new TransactionBuilder(notary);

    // Only the checking record is spent, so the savings record stays unconsumed in the vault.
    txBuilder.addInputState(smallBankStateChecking);

    // Example: savings 10, checking 5, amount 20 gives total 15 < 20, so checking becomes 5-20-1 =
    // -16; with amount 15 the total is not below it and checking becomes -10.
    int total = stateSavings + stateChecking;

    SmallBankState outputState;

    // Overdrawing the combined balance costs one extra unit
    if (total < amount) {
      int check = stateChecking - amount - 1;
      outputState = new SmallBankState(getOurIdentity(), counterParties,
          getChecking(acctId), check);
    } else {
      int check = stateChecking - amount;
      outputState = new SmallBankState(getOurIdentity(), counterParties,
          getChecking(acctId), check);
    }

    txBuilder.addOutputState(outputState);

    // The command must be signed by every counterparty key. Our own signature is added separately
    // by signInitialTransaction.
    List<PublicKey> requiredSigners = new ArrayList<>();
    counterParties.forEach((party) -> {
      requiredSigners.add(party.getOwningKey());
    });

    final Command<SmallBankContract.WriteCheck> command = new Command<>(
        new SmallBankContract.WriteCheck(),
        requiredSigners);

    txBuilder.addCommand(command);

    SignedTransaction signedTx = getServiceHub().signInitialTransaction(txBuilder);

    // The same sessions serve both signature collection and finality, one per counterparty.
    List<FlowSession> sessionList = new ArrayList<>();

    counterParties.forEach((party) -> {
      sessionList.add(initiateFlow(party));
    });

    try {
      // CollectSignaturesFlow returns the transaction with all counterparty signatures;
      // FinalityFlow then notarises it, records it and distributes it over the same sessions.
      SignedTransaction fullySignedTx = subFlow(
          new CollectSignaturesFlow(signedTx, sessionList,
              CollectSignaturesFlow.tracker()));

      subFlow(new FinalityFlow(fullySignedTx, sessionList));

    } catch (FlowException ex) {
      getLogger().error("Error while handling flow "+ex.getMessage());
      throw new FlowException("Error while handling flow "+getRunId()+" "
          +ex.getMessage());
    }

    // The success step is reached only after finality returns; any exception above skips it.
    progressTracker.setCurrentStep(writeCheck);
  }

  /**
   * Adds args[1] to the checking account of args[0], consuming the old checking record and
   * outputting one with the new balance.
   */
  @Suspendable
  private void DepositChecking(final String[] args) throws FlowException {
    String acctId = args[0];

    Vault.Page<SmallBankState> smallBankStatePage =
        getServiceHub()
            .getVaultService()
            .queryBy(SmallBankState.class, this.vaultQueryCriteria,
                this.pageSpecification, this.sort);

    List<StateAndRef<SmallBankState>> states = smallBankStatePage.getStates();

    Integer stateChecking = null;
    StateAndRef<SmallBankState> smallBankState = null;

    boolean set = false;

    // The loop stops at the first record whose name matches.
    for (StateAndRef<SmallBankState> state : states) {
      if (state.getState().getData().getName().equals(getChecking(acctId))) {
        stateChecking = state.getState().getData().getAmount();
        smallBankState = state;
      }
      if (stateChecking != null) {
        set = true;
        break;
      }
    }

    if (!set) {
      progressTracker.setCurrentStep(depositCheckingError);
      return;
    }

    // The input is added before the amount is parsed and checked; on the negative-amount return
    // below the builder is just dropped and nothing is signed or sent.
    TransactionBuilder txBuilder = new TransactionBuilder(notary);

    txBuilder.addInputState(smallBankState);

    int amount = Integer.parseInt(args[1]);

    if (amount < 0) {
      progressTracker.setCurrentStep(depositCheckingError);
      return;
    }

    // Example: checking 100 plus amount 25 gives an output balance of 125.
    stateChecking = stateChecking + amount;

    SmallBankState outputState = new SmallBankState(getOurIdentity(), counterParties,
        getChecking(acctId), stateChecking);

    txBuilder.addOutputState(outputState);

    List<PublicKey> requiredSigners = new ArrayList<>();
    counterParties.forEach((party) -> {
      requiredSigners.add(party.getOwningKey());
    });

    final Command<SmallBankContract.DepositChecking> command =
        new Command<>(new SmallBankContract.DepositChecking(), requiredSigners);

    txBuilder.addCommand(command);

    SignedTransaction signedTx = getServiceHub().signInitialTransaction(txBuilder);

    List<FlowSession> sessionList = new ArrayList<>();

    counterParties.forEach((party) -> {
      sessionList.add(initiateFlow(party));
    });

    try {
      SignedTransaction fullySignedTx = subFlow(
          new CollectSignaturesFlow(signedTx, sessionList, CollectSignaturesFlow.tracker()));

      subFlow(new FinalityFlow(fullySignedTx, sessionList));

    } catch (FlowException ex) {
      getLogger().error("Error while handling flow "+ex.getMessage());
      throw new FlowException("Error while handling flow "+getRunId()+" "
          +ex.getMessage());
    }

    progressTracker.setCurrentStep(depositChecking);
  }

  /**
   * Subtracts args[1] from the savings account of args[0]. Only savings is read and consumed.
   */
  @Suspendable
  private void TransactSavings(final String[] args) throws FlowException {
    String acctId = args[0];

    Vault.Page<SmallBankState> smallBankStatePage = getServiceHub().getVaultService().queryBy(
        SmallBankState.class, this.vaultQueryCriteria, this.pageSpecification, this.sort);

    List<StateAndRef<SmallBankState>> states = smallBankStatePage.getStates();

    Integer stateSavings = null;
    StateAndRef<SmallBankState> smallBankState = null;
    boolean set = false;

    for (StateAndRef<SmallBankState> state : states) {
      if (state.getState().getData().getName().equals(getSavings(acctId))) {
        stateSavings = state.getState().getData().getAmount();
        smallBankState = state;
      }
      if (stateSavings != null) {
        set = true;
        break;
      }
    }

    if (!set) {
      progressTracker.setCurrentStep(transactSavingsError);
      return;
    }

    TransactionBuilder txBuilder = new TransactionBuilder(notary);

    txBuilder.addInputState(smallBankState);

    int amount = Integer.parseInt(args[1]);

    // Example: savings 50 and amount 20 leave 30 and continue; amount 60 would leave -10 and stop
    // at the balance-error step.
    int balance = stateSavings - amount;
    if (balance < 0) {
      progressTracker.setCurrentStep(transactSavingsBalanceError);
      return;
    }

    stateSavings = stateSavings - amount;

    SmallBankState outputState =
        new SmallBankState(getOurIdentity(), counterParties, getSavings(acctId),
            stateSavings);

    txBuilder.addOutputState(outputState);

    List<PublicKey> requiredSigners = new ArrayList<>();
    counterParties.forEach((party) -> {
      requiredSigners.add(party.getOwningKey());
    });

    final Command<SmallBankContract.TransactSavings> command =
        new Command<>(new SmallBankContract.TransactSavings(), requiredSigners);

    txBuilder.addCommand(command);

    SignedTransaction signedTx = getServiceHub().signInitialTransaction(txBuilder);

    List<FlowSession> sessionList = new ArrayList<>();

    counterParties.forEach((party) -> {
      sessionList.add(initiateFlow(party));
    });

    try {
      SignedTransaction fullySignedTx = subFlow(
          new CollectSignaturesFlow(signedTx, sessionList,
              CollectSignaturesFlow.tracker()));

      subFlow(new FinalityFlow(fullySignedTx, sessionList));

    } catch (FlowException ex) {
      getLogger().error("Error while handling flow "+ex.getMessage());
      throw new FlowException("Error while handling flow "+getRunId()+" "
          +ex.getMessage());
    }

    progressTracker.setCurrentStep(transactSavings);
  }

  /**
   * Moves args[2] from the checking account of args[0] to the checking account of args[1]. The
   * amount is parsed before the vault is read, so bad input throws before any lookup.
   */
  @Suspendable
  private void SendPayment(final String[] args) throws FlowException {
    String sender = args[0];
    String destination = args[1];
    int amount = Integer.parseInt(args[2]);

    Vault.Page<SmallBankState> smallBankStatePage = getServiceHub().getVaultService().queryBy(
        SmallBankState.class, this.vaultQueryCriteria, this.pageSpecification, this.sort);

    List<StateAndRef<SmallBankState>> states = smallBankStatePage.getStates();

    Integer stateCheckingSender = null;
    Integer stateCheckingDestination = null;

    StateAndRef<SmallBankState> smallBankStateCheckingSender = null;
    StateAndRef<SmallBankState> smallBankStateCheckingDestination = null;

    boolean set = false;

    for (StateAndRef<SmallBankState> state : states) {

      if (state.getState().getData().getName().equals(getChecking(sender))) {
        stateCheckingSender = state.getState().getData().getAmount();
        smallBankStateCheckingSender = state;
      }

      if (state.getState().getData().getName().equals(getChecking(destination))) {
        stateCheckingDestination = state.getState().getData().getAmount();
        smallBankStateCheckingDestination = state;
      }

      // Both checking records must be found before the scan stops; otherwise set stays false.
      if ((smallBankStateCheckingSender != null)
          && (smallBankStateCheckingDestination != null)) {
        set = true;
        break;
      }
    }

    if ((!set) || (amount < 0)) {
      progressTracker.setCurrentStep(sendPaymentError);
      return;
    }

    // Example: sender balance 30 with amount 50 stops at the balance-error step, a separate step
    // from the missing-account one.
    if (stateCheckingSender < amount) {
      progressTracker.setCurrentStep(sendPaymentBalanceError);
      return;
    }

    // Example: sender 100, destination 10, amount 40 gives outputs of 60 and 50.
    stateCheckingSender = stateCheckingSender - amount;

    stateCheckingDestination = stateCheckingDestination + amount;

    TransactionBuilder txBuilder = new TransactionBuilder(notary);

    // Both checking records are consumed, and the outputs are added in the same
    // sender-then-destination order.
    txBuilder.addInputState(smallBankStateCheckingSender);
    txBuilder.addInputState(smallBankStateCheckingDestination);

    SmallBankState outputStateCheckingSender =
        new SmallBankState(getOurIdentity(), counterParties, getChecking(sender),
            stateCheckingSender);

    SmallBankState outputStateCheckingDestination =
        new SmallBankState(getOurIdentity(), counterParties, getChecking(destination),
            stateCheckingDestination);

    txBuilder.addOutputState(outputStateCheckingSender);
    txBuilder.addOutputState(outputStateCheckingDestination);

    List<PublicKey> requiredSigners = new ArrayList<>();
    counterParties.forEach((party) -> {
      requiredSigners.add(party.getOwningKey());
    });

    final Command<SmallBankContract.SendPayment> command =
        new Command<>(new SmallBankContract.SendPayment(), requiredSigners);

    txBuilder.addCommand(command);

    SignedTransaction signedTx = getServiceHub().signInitialTransaction(txBuilder);

    List<FlowSession> sessionList = new ArrayList<>();

    counterParties.forEach((party) -> {
      sessionList.add(initiateFlow(party));
    });

    try {
      SignedTransaction fullySignedTx = subFlow(
          new CollectSignaturesFlow(signedTx, sessionList,
              CollectSignaturesFlow.tracker()));

      subFlow(new FinalityFlow(fullySignedTx, sessionList));

    } catch (FlowException ex) {
      getLogger().error("Error while handling flow "+ex.getMessage());
      throw new FlowException("Error while handling flow "+getRunId()+" "
          +ex.getMessage());
    }

    progressTracker.setCurrentStep(sendPayment);
  }

  /**
   * Looks up the checking and savings records of args[0] without building a transaction. The
   * outcome is reported only as the balance or balance-error step.
   */
  @Suspendable
  private void Balance(final String[] args) throws FlowException {
    String acctId = args[0];

    Vault.Page<SmallBankState> smallBankStatePage = getServiceHub().getVaultService().queryBy(
          SmallBankState.class, this.vaultQueryCriteria, this.pageSpecification, this.sort);

    List<StateAndRef<SmallBankState>> states = smallBankStatePage.getStates();

    Integer stateSavings = null;
    Integer stateChecking = null;

    boolean set = false;

    for (StateAndRef<SmallBankState> state : states) {
      if (state.getState().getData().getName().equals(getSavings(acctId))) {
        stateSavings = state.getState().getData().getAmount();
      }
      if (state.getState().getData().getName().equals(getChecking(acctId))) {
        stateChecking = state.getState().getData().getAmount();
      }
      if ((stateSavings != null) && (stateChecking != null)) {
        set = true;
        break;
      }
    }

    if (!set) {
      progressTracker.setCurrentStep(balanceError);
      return;
    }

    int total = (stateSavings + stateChecking);

    progressTracker.setCurrentStep(balance);
  }

  /**
   * Moves the whole of args[0]'s checking and savings into args[1]'s checking, leaving both of
   * args[0]'s records at zero.
   */
  @Suspendable
  private void Amalgamate(final String[] args) throws FlowException {
    String acctId0 = args[0];
    String acctId1 = args[1];

    Vault.Page<SmallBankState> smallBankStatePage = getServiceHub().getVaultService().queryBy(
          SmallBankState.class, this.vaultQueryCriteria, this.pageSpecification, this.sort);

    List<StateAndRef<SmallBankState>> states = smallBankStatePage.getStates();

    Integer stateSavings0 = null;
    Integer stateChecking0 = null;

    Integer stateChecking1 = null;

    StateAndRef<SmallBankState> smallBankState0 = null;
    StateAndRef<SmallBankState> smallBankState1 = null;
    StateAndRef<SmallBankState> smallBankState2 = null;

    boolean set = false;

    for (StateAndRef<SmallBankState> state : states) {
      if (state.getState().getData().getName().equals(getChecking(acctId0))) {
        stateChecking0 = state.getState().getData().getAmount();
        smallBankState0 = state;
      }

      if (state.getState().getData().getName().equals(getSavings(acctId0))) {
        stateSavings0 = state.getState().getData().getAmount();
        smallBankState1 = state;
      }

      if (state.getState().getData().getName().equals(getChecking(acctId1))) {
        stateChecking1 = state.getState().getData().getAmount();
        smallBankState2 = state;
      }

      // All three records must be seen before the scan stops.
      if ((stateChecking0 != null) && (stateSavings0 != null) && (stateChecking1 != null)) {
        set = true;
        break;
      }
    }

    if (!set) {
      progressTracker.setCurrentStep(amalgamateError);
      return;
    }

    // Example: checking0 30, savings0 70, checking1 5 gives outputs of 0, 0 and 5+100 = 105.
    int total = stateSavings0 + stateChecking0;
    int zero = 0;

    stateChecking1 = stateChecking1 + total;

    TransactionBuilder txBuilder = new TransactionBuilder(notary);

    // Three inputs are consumed and three outputs produced, one replacement for each consumed
    // record.
    txBuilder.addInputState(smallBankState0);
    txBuilder.addInputState(smallBankState1);
    txBuilder.addInputState(smallBankState2);

    SmallBankState outputState0 =
        new SmallBankState(getOurIdentity(), counterParties, getChecking(acctId0), zero);

    SmallBankState outputState1 =
        new SmallBankState(getOurIdentity(), counterParties, getSavings(acctId0), zero);

    SmallBankState outputState2 =
        new SmallBankState(getOurIdentity(), counterParties, getChecking(acctId1),
            stateChecking1);

    txBuilder.addOutputState(outputState0);
    txBuilder.addOutputState(outputState1);
    txBuilder.addOutputState(outputState2);

    List<PublicKey> requiredSigners = new ArrayList<>();
    counterParties.forEach((party) -> {
      requiredSigners.add(party.getOwningKey());
    });

    final Command<SmallBankContract.Amalgamate> command =
        new Command<>(new SmallBankContract.Amalgamate(), requiredSigners);

    txBuilder.addCommand(command);

    SignedTransaction signedTx = getServiceHub().signInitialTransaction(txBuilder);

    List<FlowSession> sessionList = new ArrayList<>();

    counterParties.forEach((party) -> {
      sessionList.add(initiateFlow(party));
    });

    try {
      SignedTransaction fullySignedTx = subFlow(
          new CollectSignaturesFlow(signedTx, sessionList,
              CollectSignaturesFlow.tracker()));

      subFlow(new FinalityFlow(fullySignedTx, sessionList));

    } catch (FlowException ex) {
      getLogger().error("Error while handling flow "+ex.getMessage());
      throw new FlowException("Error while handling flow "+getRunId()+" "
          +ex.getMessage());
    }

    progressTracker.setCurrentStep(amalgamate);
  }

  /**
   * Issues two new records with no inputs: a checking record named from args[0] with balance
   * args[2], and a savings record named from args[1] with balance args[3]. Example:
   * ["a","a","100","50"] outputs a_checking 100 and a_savings 50, and "50" also becomes the step
   * label.
   */
  @Suspendable
  private void CreateAccount(final String[] args) throws FlowException {
    String acctIdChecking = args[0];
    String acctIdSavings = args[1];

    int checking = Integer.parseInt(args[2]);
    int savings = Integer.parseInt(args[3]);

    TransactionBuilder txBuilder = new TransactionBuilder(notary);

    SmallBankState outputState0 =
        new SmallBankState(getOurIdentity(), counterParties, getChecking(acctIdChecking),
            checking);

    SmallBankState outputState1 =
        new SmallBankState(getOurIdentity(), counterParties, getSavings(acctIdSavings),
            savings);

    txBuilder.addOutputState(outputState0);
    txBuilder.addOutputState(outputState1);

    List<PublicKey> requiredSigners = new ArrayList<>();
    counterParties.forEach((party) -> {
      requiredSigners.add(party.getOwningKey());
    });

    final Command<SmallBankContract.CreateAccount> command =
        new Command<>(new SmallBankContract.CreateAccount(), requiredSigners);

    txBuilder.addCommand(command);

    SignedTransaction signedTx = getServiceHub().signInitialTransaction(txBuilder);

    List<FlowSession> sessionList = new ArrayList<>();

    counterParties.forEach((party) -> {
      sessionList.add(initiateFlow(party));
    });

    try {
      SignedTransaction fullySignedTx = subFlow(
          new CollectSignaturesFlow(signedTx, sessionList,
              CollectSignaturesFlow.tracker()));

      subFlow(new FinalityFlow(fullySignedTx, sessionList));

    } catch (FlowException ex) {
      getLogger().error("Error while handling flow "+ex.getMessage());
      throw new FlowException("Error while handling flow "+getRunId()+" "
          +ex.getMessage());
    }

    progressTracker.setCurrentStep(createAccount);
  }

  /**
   * Runs the handler matching the function name. Business failures such as a missing account or
   * low balance return null with an error step set; exceptions come only from flow subflows,
   * argument parsing, or an unknown name.
   */
  @Override
  @Suspendable
  public Void call() throws FlowException {

    if ("WriteCheck".equals(this.function)) {

      WriteCheck(this.args);
      return null;
    }

    if ("DepositChecking".equals(this.function)) {

      DepositChecking(this.args);
      return null;
    }

    if ("TransactSavings".equals(this.function)) {

      TransactSavings(this.args);
      return null;
    }

    if ("SendPayment".equals(this.function)) {

      SendPayment(this.args);
      return null;
    }

    if ("Balance".equals(this.function)) {

      Balance(this.args);
      return null;
    }

    if ("Amalgamate".equals(this.function)) {

      Amalgamate(this.args);
      return null;
    }

    if ("CreateAccount".equals(this.function)) {

      CreateAccount(this.args);
      return null;
    }

    // Reached only when the function name matches none of the seven handlers; the tracker is null
    // in this case because the constructor built no steps.
    throw new FlowException("Not yet implemented function called");
  }
}
