/*
 * Holds optional filters for an account query as public nullable fields; isEmpty reports true only
 * when type, status, token, code and scene are null and items is null or empty, and it ignores
 * name.
 */
package unnamed;

import java.util.List;

public class AccountQueryParams {

    public static final String DEVICE_ID_KEY = "deviceId";
    public static final String ACCOUNT_ID_KEY = "accountId";

    public Integer type;

    public Integer status;

    public String name;


    public String token;

    public Integer code;

    public String scene;

    public List<QueryItem> items;


    public List<QueryItem> getItems() {
        return items;
    }

    public boolean isEmpty() {
        if (type == null && status == null && token == null && code == null && scene == null && (items == null
                || items.isEmpty())) {
            return true;
        }
        return false;
    }

}
