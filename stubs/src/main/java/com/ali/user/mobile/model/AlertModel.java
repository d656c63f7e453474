// Stand-in for the login SDK's AlertModel: a server-sent confirm dialog (title, text, buttons).
package com.ali.user.mobile.model;

public class AlertModel {
    public String title;
    public String content;
    public String positive;
    public String negative;
}
