// Stand-in gateway (stubs.gateway): registers the APIs that the IM (messaging) code calls.
package stubs.gateway;

final class ImApis {

    private ImApis() {
    }

    static void registerAll(GatewayServer gateway) {
        gateway.register(ImAccountIdsApi.NAME, new ImAccountIdsApi());
        AccioInquiryApi accioInquiry = new AccioInquiryApi();
        gateway.register(AccioInquiryApi.QUERY, accioInquiry);
        gateway.register(AccioInquiryApi.UPDATE, accioInquiry);
        new TranslationConfigApi().registerAll(gateway);
    }
}
