/*
 * Turns one line of text into a DrariRio flow started on PartyA and runs the mock network until it
 * is quiet. It reports either the last progress step seen or the failure's message, and states
 * lists the SmallBank balances in one node's vault. main feeds each non-blank line of a file
 * through run, then prints both vaults and stops the nodes even if a call throws.
 */
package com.draririo;

import static net.corda.testing.node.internal.InternalTestUtilsKt.cordappWithPackages;

import com.draririo.flows.DrariRio;
import com.draririo.states.SmallBankState;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.corda.core.concurrent.CordaFuture;
import net.corda.core.contracts.StateAndRef;
import net.corda.core.identity.CordaX500Name;
import net.corda.core.identity.Party;
import net.corda.core.node.services.vault.PageSpecification;
import net.corda.core.node.services.vault.QueryCriteria;
import net.corda.core.node.services.vault.QueryCriteriaUtils;
import net.corda.core.utilities.ProgressTracker;
import net.corda.testing.node.MockNetwork;
import net.corda.testing.node.MockNetworkParameters;
import net.corda.testing.node.StartedMockNode;

// The host's part: Corda's MockNetwork with a notary, PartyA and PartyB, each with this CorDapp;
// PartyA starts DrariRio on one call per line of a file, PartyB is the counterparty.
public class Host {

  /**
   * Every node loads the com.draririo packages as its CorDapp, so both the contract and the flow
   * classes are available to it.
   */
  final MockNetwork network = new MockNetwork(new MockNetworkParameters()
      .withCordappsForAllNodes(Collections.singletonList(cordappWithPackages("com.draririo"))));
  final StartedMockNode partyA = network.createPartyNode(CordaX500Name.parse("O=PartyA,L=London,C=GB"));
  final StartedMockNode partyB = network.createPartyNode(CordaX500Name.parse("O=PartyB,L=New York,C=US"));

  // Runs "Function arg... tag" on PartyA; gives the progress step reached, or the error's message
  String run(final String call) throws InterruptedException {
    // The first word names the function, and the rest, tag included, become its arguments. For
    // example, "SendPayment p q 30 t6" gives SendPayment with [p, q, 30, t6].
    List<String> words = Arrays.asList(call.trim().split("\\s+"));
    Party partyBIdentity = partyB.getInfo().getLegalIdentities().get(0);
    DrariRio flow = new DrariRio(words.get(0), words.subList(1, words.size()),
        network.getDefaultNotaryIdentity(), Collections.singletonList(partyBIdentity), null, null, null);

    // A one-cell array lets the listener lambda write the value; it stays null if no step is
    // reached.
    String[] step = {null};
    ProgressTracker tracker = flow.getProgressTracker();
    if (tracker != null) {
      tracker.getChanges().subscribe(change -> {
        // Only position changes of this flow's own tracker count, not those of child trackers.
        // DONE is skipped so the label of the last real step is kept.
        if (change instanceof ProgressTracker.Change.Position && change.getProgressTracker() == tracker
            && tracker.getCurrentStep() != ProgressTracker.DONE.INSTANCE) {
          step[0] = tracker.getCurrentStep().getLabel();
        }
      });
    }

    CordaFuture<Void> future = partyA.startFlow(flow);
    // Passes messages between the mock nodes until none are left, so the flow has finished before
    // get is called.
    network.runNetwork();
    try {
      future.get();
    } catch (ExecutionException ex) {
      // A failed flow answers with its cause's message instead of a step.
      return ex.getCause().getMessage();
    }
    return step[0];
  }

  // Each SmallBank state in a node's vault as name=amount
  List<String> states(final StartedMockNode node) {
    List<String> states = new ArrayList<>();
    for (StateAndRef<SmallBankState> state :
        node.getServices().getVaultService().queryBy(SmallBankState.class,
            new QueryCriteria.VaultQueryCriteria(),
            new PageSpecification(QueryCriteriaUtils.DEFAULT_PAGE_NUM, QueryCriteriaUtils.MAX_PAGE_SIZE)).getStates()) {
      states.add(state.getState().getData().getName()+"="+state.getState().getData().getAmount());
    }
    // Sorting keeps the printed order stable from run to run.
    Collections.sort(states);
    return states;
  }

  public static void main(final String[] args) throws Exception {
    Host host = new Host();
    try {
      for (String call : Files.readAllLines(Paths.get(args[0]))) {
        if (!call.trim().isEmpty()) {
          System.out.println(call+" -> "+host.run(call));
        }
      }
      System.out.println("PartyA: "+host.states(host.partyA));
      System.out.println("PartyB: "+host.states(host.partyB));
    } finally {
      host.network.stopNodes();
    }
  }
}
