package android.alibaba.hermesbase.pojo;

/**
 * The answer of the chat-bypass check for a target.
 */
public class TmBypass {
}
