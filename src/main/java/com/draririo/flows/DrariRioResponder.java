package com.draririo.flows;

import co.paralleluniverse.fibers.Suspendable;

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
            protected void checkTransaction(@NotNull final SignedTransaction stx) {
                // 这里可以添加交易检查的逻辑。在这个示例中，我们不检查任何东西，
                // 所以我们将接受所有的交易签名请求。
            }
        }

        // 启动SignTxFlow子流程，签署交易，并获取交易的哈希ID
        SecureHash expectedTxId = subFlow(new SignTxFlow(otherPartySession)).getId();

        // 启动ReceiveFinalityFlow子流程，接收交易最终化通知
        subFlow(new ReceiveFinalityFlow(otherPartySession, expectedTxId));

        return null;
    }
}
