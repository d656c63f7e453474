// Stand-in for the login SDK's AccountUtil: an account name shown masked. An email keeps the first
// two characters of its name and the domain ("jo***@example.com"); another name of eight or more
// characters keeps its first three and last four ("138****5678"); a shorter one its first character.
package com.ali.user.mobile.icbu.utils;

public class AccountUtil {
    public static String hideAccount(String account) {
        if (account == null || account.length() < 2) {
            return account;
        }
        int at = account.indexOf('@');
        if (at > 0) {
            return account.substring(0, Math.min(2, at)) + "***" + account.substring(at);
        }
        if (account.length() >= 8) {
            return account.substring(0, 3) + "****" + account.substring(account.length() - 4);
        }
        return account.charAt(0) + "***";
    }
}
