/*
 * Singleton holding a fixed list of AI reply intents for trade chats, each made of an id, a short
 * label and a Chinese instruction describing the reply wanted. getALL returns that one list, built
 * at class load, with smart_context first and followup last.
 */
package com.daltetix.qipao.model;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ForeignTradeIntents {
    public static final ForeignTradeIntents INSTANCE = new ForeignTradeIntents();

    public static final List<AiReplyIntent> ALL = CollectionsKt.listOf(new AiReplyIntent[]{
            new AiReplyIntent("smart_context", "✦智能顺聊", "紧扣客户最新一条消息的具体意思与当前对话上下文，自然得体、高情商地顺着对方的话给出最合适的下一步推进回复"),
            new AiReplyIntent("greeting", "破冰", "礼貌热情破冰问候，询问客户具体采购需求、规格或目标数量"),
            new AiReplyIntent("price", "报价", "专业解释报价与产品核心优势，强调性价比与阶梯批发优惠，引导确认数量"),
            new AiReplyIntent("shipping", "物流", "清晰说明发货交期、国际物流渠道与包装保障，消除运输担忧"),
            new AiReplyIntent("trust", "顾虑", "真诚体贴回应客户顾虑或异议，提供品质保证/样品测试/售后承诺建立信任"),
            new AiReplyIntent("close", "逼单", "顺势推进成交，礼貌询问是否现在开具形式发票(PI)或确认收货地址排产"),
            new AiReplyIntent("followup", "跟进", "自然温和跟进未回复客户，不施压，询问上次方案是否有需要调整之处")
    });

    private ForeignTradeIntents() {
    }

    public final List<AiReplyIntent> getALL() {
        return ALL;
    }

}
