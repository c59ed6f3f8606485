/*
 * Acts as the responder to a DrariRio initiator over one session. It signs the proposed
 * transaction only after checking that every command is a SmallBankContract command and every
 * input and output state is a SmallBankState. It then records the finalised transaction. Signing
 * must come first, because its transaction id is what the finality step expects to receive.
 */
package com.draririo.flows;

import static net.corda.core.contracts.ContractsDSL.requireThat;

import co.paralleluniverse.fibers.Suspendable;

import com.draririo.contracts.SmallBankContract;
import com.draririo.states.SmallBankState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.corda.core.contracts.ContractState;
import net.corda.core.crypto.SecureHash;
import net.corda.core.flows.FlowException;
import net.corda.core.flows.FlowLogic;
import net.corda.core.flows.FlowSession;
import net.corda.core.flows.InitiatedBy;
import net.corda.core.flows.ReceiveFinalityFlow;
import net.corda.core.flows.SignTransactionFlow;
import net.corda.core.transactions.SignedTransaction;

import org.jetbrains.annotations.NotNull;

@InitiatedBy(DrariRio.class)
public class DrariRioResponder extends FlowLogic<Void> {  // 标记为Initiated，表示这是一个响应者流程
    private final FlowSession otherPartySession;  // 另一方的会话

    // 构造函数，接受另一方的会话
    public DrariRioResponder(final FlowSession otherPartySession) {
        this.otherPartySession = otherPartySession;
    }

    @Suspendable
    @Override
    public Void call() throws FlowException {
        // 定义一个SignTransactionFlow的子流程，用于签署交易
        class SignTxFlow extends SignTransactionFlow {
            SignTxFlow(FlowSession otherPartySession) {
                super(otherPartySession);
            }

            @Override
            protected void checkTransaction(@NotNull final SignedTransaction stx) throws FlowException {
                // 只签署SmallBank交易：每个命令都属于SmallBankContract，每个输入和输出状态都是SmallBankState
                List<ContractState> states = new ArrayList<>(stx.getTx().getOutputStates());
                // Inputs are state references, so they are loaded to get their data before the
                // type check; the HashSet drops duplicate references.
                getServiceHub().loadStates(new HashSet<>(stx.getInputs()))
                        .forEach(input -> states.add(input.getState().getData()));
                requireThat(require -> {
                    // allMatch is true for an empty stream, so a transaction with no commands
                    // passes this check.
                    require.using("Only SmallBank commands are signed.", stx.getTx().getCommands().stream()
                            .allMatch(command -> command.getValue() instanceof SmallBankContract.Commands));
                    // A false condition makes requireThat throw, so no signature is sent back.
                    require.using("Only SmallBank states are signed.", states.stream()
                            .allMatch(state -> state instanceof SmallBankState));
                    return null;
                });
            }
        }

        // 启动SignTxFlow子流程，签署交易，并获取交易的哈希ID
        SecureHash expectedTxId = subFlow(new SignTxFlow(otherPartySession)).getId();

        // 启动ReceiveFinalityFlow子流程，接收交易最终化通知
        subFlow(new ReceiveFinalityFlow(otherPartySession, expectedTxId));

        // The flow returns type Void, so the only possible value is null.
        return null;
    }
}
