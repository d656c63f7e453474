/*
 * Defines four fixed authorization states as plain constants, with no fields or behavior.
 */
package android.alibaba.member.inquiry.gmail

enum class AuthStatus {
    AUTHORIZED,
    NOT_AUTHORIZED,
    EXPIRED,
    REVOKED
}
