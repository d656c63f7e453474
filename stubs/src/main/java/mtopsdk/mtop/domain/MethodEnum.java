// Stand-in for the mtop SDK's request methods.
package mtopsdk.mtop.domain;

public enum MethodEnum {
    GET, POST
}
