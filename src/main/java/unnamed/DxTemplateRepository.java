/*
 * Fetches DX template binaries through one shared repository instance. fetchTemplates calls
 * dplApi.preDownloadDXTemplates and parses the response's data object. It then joins the
 * templateInfo map with the binData list by template name, building DXTemplateModel entries that
 * carry id, name and binary.
 */
package unnamed;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.galnetra.android.mtop.DplApi;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DxTemplateRepository
{
    /**
     * The holder class is initialized on the first call to getInstance, so the instance is created
     * lazily and exactly once, with thread safety coming from JVM class initialization.
     */
    public static final class SingletonHolder
    {
        public static final DxTemplateRepository INSTANCE = new DxTemplateRepository();
        public static DxTemplateRepository getInstance()
        {
            return SingletonHolder.INSTANCE;
        }
    }

    public static DxTemplateRepository getInstance()
    {
        return DxTemplateRepository.SingletonHolder.getInstance();
    }

    public final DplApi dplApi = new DplApiImpl();

    public DxTemplateRepository()
    {
    }

    @NonNull
    public List<DXTemplateModel> fetchTemplates(@NonNull String templateVersionInfo) throws Exception
    {
        MtopResponseWrapper response = dplApi.preDownloadDXTemplates(templateVersionInfo);
        // A null or unsuccessful response is reported to the caller as an exception. A missing
        // templateInfo or binData instead yields an empty list.
        if (response == null || !response.isApiSuccess()) throw new Exception("preDownloadDXTemplates failed");
        List<DXTemplateModel> result = new ArrayList<>();
        JSONObject dataObj = JSON.parseObject(response.getDataAsJsonString()).getJSONObject("data");

        // 从templateInfo获取id-name的映射
        JSONObject templateInfo = dataObj.getJSONObject("templateInfo");
        if (templateInfo == null) return result;

        Map<String, String> name2IdMap = new HashMap<>(8);
        for (Map.Entry<String, Object> nameIdEntry : templateInfo.entrySet())
        {
            // Inverts the map so that a template name finds its id; if two ids share a name, the
            // one iterated last wins.
            name2IdMap.put((String)nameIdEntry.getValue(), nameIdEntry.getKey());
        }

        // 获取binData
        JSONArray binData = dataObj.getJSONArray("binData");
        if (binData == null) return result;

        for (int i = 0; i < binData.size(); i++)
        {
            JSONObject templateObj = binData.getJSONObject(i);
            String name = templateObj.getString("templateName");
            String bin = templateObj.getString("templateBin");
            String id = name2IdMap.get(name);

            // An entry is dropped when its name has no id or when the id, name or binary is empty,
            // so the result can be shorter than binData.
            if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(bin) && !TextUtils.isEmpty(name))
            {
                DXTemplateModel model = new DXTemplateModel(id, name, bin);
                result.add(model);
            }
        }
        return result;
    }
}
