// Stand-in for the mtop SDK's base of typed response bodies.
package mtopsdk.mtop.domain;

public abstract class BaseOutDo {
    public abstract Object getData();
}
