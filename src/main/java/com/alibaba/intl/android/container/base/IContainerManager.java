/*
 * Contract for a container manager initialised with the Application, with a default broadcast
 * receiver that forwards named events. Each received intent's "name" and "data" extras go first to
 * EventDispatcher as raw strings and then to ContainerEventCenter as a map.
 */
package com.alibaba.intl.android.container.base;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.intl.android.container.event.ContainerEventCenter;
import com.alibaba.intl.android.network.util.JsonMapper;

import java.util.HashMap;
import java.util.Map;

import unnamed.EventDispatcher;

/**
 * 容器管理器
 * @packageName com.alibaba.intl.android.container.base
 */

public interface IContainerManager {

    public String TAG = "IContainerManager";

    /**
     * 初始化容器
     */
    void initial(Application application);

    default BroadcastReceiver eventReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String name = intent.getStringExtra("name");
                String data = intent.getStringExtra("data");
                EventDispatcher.getInstance(context).dispatch(name, data);
                // If JsonMapper cannot turn data into a map, the map instead holds the raw string
                // under "data"; for example, data "abc" gives {data=abc}.
                Map<String, Object> dataMap = new HashMap<>();
                try {
                    dataMap = JsonMapper.jsonToMap(data);
                } catch (Exception e) {
                    dataMap.put("data", data);
                }
                ContainerEventCenter.getInstance().notifyEventHappend(name, dataMap);
            }
        };
    }
}
