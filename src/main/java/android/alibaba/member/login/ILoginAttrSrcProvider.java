/*
 * Contract for any object that supplies a single src string through getSrc.
 */
package android.alibaba.member.login;

public interface ILoginAttrSrcProvider {
    String getSrc();
}
