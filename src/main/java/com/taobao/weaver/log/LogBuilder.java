/*
 * Builds one structured log entry as a hand-assembled JSON string and sends it out. A caller
 * creates a builder with a module and a level, chains setters that append quoted key/value pairs
 * to the body (or to the ext section through putExt), and then calls send. send closes the JSON,
 * queues it with WMRemoteLog for remote upload, and passes it to every registered writer. The
 * writer list, its lock and the application context are static, so all builders share them.
 */
package com.taobao.weaver.log;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.ArrayList;

import org.json.JSONObject;

public class LogBuilder implements IWMLog{
    public IWMLog.WMLogLevel level;
    public String module;
    /**
     * Stays empty until the first field is appended; send treats an empty body as nothing to log.
     */
    public String bodyJson = new String();
    public String extJson = new String();
    public static Object writersLock = new Object();
    /**
     * Created lazily by either constructor; addWriter expects it to exist, so at least one builder
     * must be constructed before writers are registered.
     */
    public static ArrayList<IWMLog> writers ;

    /**
     * Read only by isDebuggable.
     */
    public static Context appContext = null;

    public static void setContext(Context context){
        appContext = context;
    }

    /**
     * The first call opens the object with "{" and later calls prefix ", ". The closing brace is
     * added only by send. For example, ("event","a") then ("ID","1") yields {"event":"a", "ID":"1"
     * and is still open.
     */
    public final void appendField(String key, String value) {
        if (this.bodyJson.length() > 0)
            this.bodyJson += ", ";
        else this.bodyJson = "{";
        this.bodyJson += "\"" + key + "\":";
        this.bodyJson += "\"" + value + "\"";
    }

    /**
     * Builds only the inner members of the ext object, without braces; send wraps them. Every
     * value is written between quotes, including numbers and JSON text.
     */
    public final void appendExtField(String key, String value){
        if(this.extJson.length() > 0)
            this.extJson += ", \"" + key + "\":";
        else this.extJson += "\"" + key + "\":";

        this.extJson += "\"" + value + "\"";
    }

    public LogBuilder(){
        if (writers == null)
            writers = new ArrayList<IWMLog>();
    }
    
    public LogBuilder(String module, IWMLog.WMLogLevel level) {
        this.module = module;
        this.level = level;
        if (writers == null)
            writers = new ArrayList<IWMLog>();
    }

    public static void addWriter(IWMLog writer){
        synchronized (writersLock){
            writers.add(writer);
        }
    }

    public static LogBuilder newBuilder(){
        return new LogBuilder();
    }

    public static LogBuilder create(String type, IWMLog.WMLogLevel level) {
        return new LogBuilder(type, level);
    }

    /**
     * A null or empty event leaves the builder unchanged. Otherwise the event and its ID are
     * written as two body fields.
     */
    public LogBuilder setEvent(String event, String id) {
        if(event == null || event.length() == 0)
            return this;
        this.appendField("event", event);
        this.appendField("ID", id);
        return this;
    }

    public LogBuilder setPoint(String point, String id) {
        if(point == null || point.length() == 0)
            return this;
        appendField("point", point);
        appendField("ID", id);
        return this;
    }

    /**
     * Zero counts as no error and adds no field.
     */
    public LogBuilder setErrorCode(int code) {
        if(code == 0)
            return this;
        this.appendField("errorCode", String.valueOf(code));
        return this;
    }

    public LogBuilder setErrorMsg(String msg) {
        if(msg == null || msg.length() == 0)
            return this;
        this.appendField("errorMsg", msg);
        return this;
    }

    /**
     * Only String, Integer and JSONObject values are recorded, each as a quoted string. Any other
     * type, including null, is skipped without notice.
     */
    public LogBuilder putExt(String key, Object obj)
    {
        if(key == null || key.length() == 0)
            return this;
        if(obj instanceof String){
            this.appendExtField(key,(String)obj);
        }
        else if(obj instanceof Integer){
            this.appendExtField(key,String.valueOf(obj));
        }
        else if(obj instanceof JSONObject){
            this.appendExtField(key,obj.toString());
        }
        return this;
    }

    /**
     * Reads FLAG_DEBUGGABLE from the application info of the context given to setContext. A
     * missing context or any exception gives false.
     */
    public final boolean isDebuggable() {
        if(appContext == null)
            return false;
        try {
            int flag = appContext.getApplicationInfo().flags;
            return (flag & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        } catch(Exception e) {
        }
        return false;
    }

    public LogBuilder setParentId(String parentId) {
        if(parentId == null || parentId.length() == 0)
            return this;
        this.appendField("parentID", parentId);
        return this;
    }
    
    /**
     * level must be set, because its description is read, so builders from newBuilder need a level
     * first. Ext members are nested under "ext" before the final brace: body {"errorCode":"5" with
     * ext "k":"v" becomes {"errorCode":"5", "ext":{"k":"v"}}.
     */
    public void send() {
        String log = this.bodyJson;
        if(log == null || log.length() == 0) return;
        if(this.extJson.length() >0)
            log += ", \"ext\":{"+this.extJson+"}";
        log += "}";
        WMRemoteLog.enqueueLog(module, log, this.level.getDescription());
        if(writers.size() == 0 && isDebuggable()) {
            switch(this.level) {
                default: break;
            }
        }

        // Iterating under writersLock keeps addWriter from changing the list during the loop.
        synchronized (writersLock){
            for(IWMLog writer: writers){
                writer.writeLog(this.module,log,this.level);
            }
        }

    }

    /**
     * Lets a builder act as an IWMLog sink: an already-built log string is queued for upload and
     * passed to the registered writers, just as send does.
     */
    @Override
    public void writeLog(String type, String log, IWMLog.WMLogLevel level){
        WMRemoteLog.enqueueLog(type, log, level.getDescription());
        if(writers.size() == 0 && isDebuggable()) {
            switch(level) {
                default: break;
            }
        }

        synchronized (writersLock){
            for(IWMLog writer: writers){
                writer.writeLog(type,log,level);
            }
        }
    }
}
