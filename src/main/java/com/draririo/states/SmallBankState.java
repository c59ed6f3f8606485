/*
 * Holds one account balance as an immutable Corda state governed by SmallBankContract. Its owner
 * and each counterparty are the participants that store it.
 */
package com.draririo.states;

import com.draririo.contracts.SmallBankContract;

import java.util.ArrayList;
import java.util.List;

import net.corda.core.contracts.BelongsToContract;
import net.corda.core.contracts.ContractState;
import net.corda.core.identity.AbstractParty;
import net.corda.core.identity.Party;

import org.jetbrains.annotations.NotNull;

// One SmallBank account balance, named <id>_checking or <id>_savings
@BelongsToContract(SmallBankContract.class)
public class SmallBankState implements ContractState {

  private final Party owner;
  private final List<Party> counterParties;
  private final String name;
  /**
   * This is a plain int, so a balance can go negative, as a check written beyond the funds shows.
   */
  private final int amount;

  public SmallBankState(final Party owner, final List<Party> counterParties,
      final String name, final int amount) {
    this.owner = owner;
    this.counterParties = counterParties;
    this.name = name;
    this.amount = amount;
  }

  public Party getOwner() {
    return owner;
  }

  public List<Party> getCounterParties() {
    return counterParties;
  }

  public String getName() {
    return name;
  }

  public int getAmount() {
    return amount;
  }

  @NotNull
  @Override
  public List<AbstractParty> getParticipants() {
    // A new list is built on each call, with the owner first and then the counterparties in their
    // order. A party listed in both places appears twice.
    List<AbstractParty> participants = new ArrayList<>();
    participants.add(owner);
    participants.addAll(counterParties);
    return participants;
  }
}
