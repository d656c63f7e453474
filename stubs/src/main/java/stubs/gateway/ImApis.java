// Stand-in gateway (stubs.gateway): registers the APIs that the IM (messaging) code calls.
package stubs.gateway;

final class ImApis {

    private ImApis() {
    }

    static void registerAll(GatewayServer gateway) {
        gateway.register(ImAccountIdsApi.NAME, new ImAccountIdsApi());
        gateway.register(ImTokenApi.NAME, new ImTokenApi());
        AccioInquiryApi accioInquiry = new AccioInquiryApi();
        gateway.register(AccioInquiryApi.QUERY, accioInquiry);
        gateway.register(AccioInquiryApi.UPDATE, accioInquiry);
        new TranslationConfigApi().registerAll(gateway);
        new TranslationTextApi().registerAll(gateway);
        ConversationListApi conversationList = new ConversationListApi();
        gateway.register(ConversationListApi.PRODUCT_INFO, conversationList);
        gateway.register(ConversationListApi.BIND_QUERY, conversationList);
        CloudDiskApis.registerAll(gateway);
        ChatFileApis.registerAll(gateway);
        ChatHistoryApis.registerAll(gateway);
        gateway.register(CloudFileDetailApi.NAME, new CloudFileDetailApi(gateway));
    }
}
