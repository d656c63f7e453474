/*
 * Client for ten gateway calls that create, update, delete and query agents and sessions, and
 * query plugins and skills. Every method follows the same steps. It builds a POST request for one
 * API name at version 1.0. It adds each argument as a request parameter whose key matches the
 * argument's name. It clears appendDefaultParams, sets the same custom domain, and runs the
 * request through the inherited executeMtopRequest, returning the raw MtopResponseWrapper. Every
 * value is passed as a String, including flags and millisecond timestamps. Any MtopException from
 * the request reaches the caller.
 */
package unnamed;

import com.galnetra.work.sdk.aichat.remote.command.MetaApi;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.http2.observable.BaseApiWorker;

public class MtopMetaApi extends BaseApiWorker implements MetaApi {

    /**
     * Sends eleven fields for a new agent, ending with packageRegion, which every call here sends.
     * updateAgent sends the identical set to a different API name.
     */
    @Override
    public MtopResponseWrapper createAgent(final String agentId,final String teamId,final String name,
    final String avatar,final String description,final String source,
    final String agentType,final String templateId,final String hubVisibility,
    final String creator,final String packageRegion) throws MtopException {
        MtopRequestWrapper requestWrapper = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.meta.agent.create","1.0","POST");
        
		requestWrapper.addRequestParameters("agentId",agentId);
		requestWrapper.addRequestParameters("teamId",teamId);
		requestWrapper.addRequestParameters("name",name);
		requestWrapper.addRequestParameters("avatar",avatar);
		requestWrapper.addRequestParameters("description",description);
		requestWrapper.addRequestParameters("source",source);
		requestWrapper.addRequestParameters("agentType",agentType);
		requestWrapper.addRequestParameters("templateId",templateId);
		requestWrapper.addRequestParameters("hubVisibility",hubVisibility);
		requestWrapper.addRequestParameters("creator",creator);
		requestWrapper.addRequestParameters("packageRegion",packageRegion);
        
        
            // Set on each request before the domain and before execution; every method repeats
            // these last three steps in the same order.
            requestWrapper.appendDefaultParams = false;
    
    requestWrapper.setCustomDomain("api.gateway.example", null, null);

    // The response is returned as received; the caller reads its status and data.
    return  executeMtopRequest(requestWrapper, MtopResponseWrapper.class);
    
    }
        
    /**
     * The widest call, with sixteen fields. It is the only one to send type, the three ref agent
     * fields, groupId, imSourceMeta and updatedAtMs.
     */
    @Override
    public MtopResponseWrapper createSession(final String sessionId,final String teamId,
    final String name,final String type,
    final String status,final String refAgentId,
    final String refAgentIcon,final String refAgentName,
    final String groupId,final String pinned,
    final String state,final String archivedAtMs,
    final String imSourceMeta,final String mode,
    final String updatedAtMs,final String packageRegion) throws MtopException {
        MtopRequestWrapper requestWrapper = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.meta.session.create","1.0","POST");
        
        requestWrapper.addRequestParameters("sessionId",sessionId);
            
        requestWrapper.addRequestParameters("teamId",teamId);
            
        requestWrapper.addRequestParameters("name",name);
            
        requestWrapper.addRequestParameters("type",type);
            
        requestWrapper.addRequestParameters("status",status);
            
        requestWrapper.addRequestParameters("refAgentId",refAgentId);
            
        requestWrapper.addRequestParameters("refAgentIcon",refAgentIcon);
            
        requestWrapper.addRequestParameters("refAgentName",refAgentName);
            
        requestWrapper.addRequestParameters("groupId",groupId);
            
        requestWrapper.addRequestParameters("pinned",pinned);
            
        requestWrapper.addRequestParameters("state",state);
            
        requestWrapper.addRequestParameters("archivedAtMs",archivedAtMs);
            
        requestWrapper.addRequestParameters("imSourceMeta",imSourceMeta);
            
        requestWrapper.addRequestParameters("mode",mode);
            
        requestWrapper.addRequestParameters("updatedAtMs",updatedAtMs);
            
        requestWrapper.addRequestParameters("packageRegion",packageRegion);
            
        
            requestWrapper.appendDefaultParams = false;
    
    requestWrapper.setCustomDomain("api.gateway.example", null, null);

    return  executeMtopRequest(requestWrapper, MtopResponseWrapper.class);
    
    }
        
    /**
     * Note the order: teamId comes before agentId here, while the create and update calls put
     * agentId first. Keys are named, so only positional callers are affected.
     */
    @Override
    public MtopResponseWrapper deleteAgent(final String teamId,final String agentId,final String packageRegion) throws MtopException {
        MtopRequestWrapper requestWrapper = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.meta.agent.delete","1.0","POST");
        
        requestWrapper.addRequestParameters("teamId",teamId);
            
        requestWrapper.addRequestParameters("agentId",agentId);
            
        requestWrapper.addRequestParameters("packageRegion",packageRegion);
            
        
            requestWrapper.appendDefaultParams = false;
    
    requestWrapper.setCustomDomain("api.gateway.example", null, null);

    return  executeMtopRequest(requestWrapper, MtopResponseWrapper.class);
    
    }
        
    /**
     * Identifies the session by teamId and sessionId, with teamId first, like deleteAgent.
     */
    @Override
    public MtopResponseWrapper deleteSession(final String teamId,final String sessionId,final String packageRegion) throws MtopException {
        MtopRequestWrapper requestWrapper = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.meta.session.delete","1.0","POST");
        
        requestWrapper.addRequestParameters("teamId",teamId);
            
        requestWrapper.addRequestParameters("sessionId",sessionId);
            
        requestWrapper.addRequestParameters("packageRegion",packageRegion);
            
        
            requestWrapper.appendDefaultParams = false;
    
    requestWrapper.setCustomDomain("api.gateway.example", null, null);

    return  executeMtopRequest(requestWrapper, MtopResponseWrapper.class);
    
    }
        
    /**
     * The four query methods take the same three arguments, teamId, version and packageRegion, and
     * differ only in the API name.
     */
    @Override
    public MtopResponseWrapper queryAgents(final String teamId,final String version,final String packageRegion) throws MtopException {
        MtopRequestWrapper requestWrapper = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.meta.agent.query","1.0","POST");
        
        requestWrapper.addRequestParameters("teamId",teamId);
            
        requestWrapper.addRequestParameters("version",version);
            
        requestWrapper.addRequestParameters("packageRegion",packageRegion);
            
        
            requestWrapper.appendDefaultParams = false;
    
    requestWrapper.setCustomDomain("api.gateway.example", null, null);

    return  executeMtopRequest(requestWrapper, MtopResponseWrapper.class);
    
    }
        
    /**
     * Same shape as queryAgents, aimed at the plugin query API.
     */
    @Override
    public MtopResponseWrapper queryPlugins(final String teamId,final String version,final String packageRegion) throws MtopException {
        MtopRequestWrapper requestWrapper = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.meta.plugin.query","1.0","POST");
        
        requestWrapper.addRequestParameters("teamId",teamId);
            
        requestWrapper.addRequestParameters("version",version);
            
        requestWrapper.addRequestParameters("packageRegion",packageRegion);
            
        
            requestWrapper.appendDefaultParams = false;
    
    requestWrapper.setCustomDomain("api.gateway.example", null, null);

    return  executeMtopRequest(requestWrapper, MtopResponseWrapper.class);
    
    }
        
    /**
     * Same shape as queryAgents, aimed at the session query API.
     */
    @Override
    public MtopResponseWrapper querySessions(final String teamId,final String version,final String packageRegion) throws MtopException {
        MtopRequestWrapper requestWrapper = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.meta.session.query","1.0","POST");
        
        requestWrapper.addRequestParameters("teamId",teamId);
            
        requestWrapper.addRequestParameters("version",version);
            
        requestWrapper.addRequestParameters("packageRegion",packageRegion);
            
        
            requestWrapper.appendDefaultParams = false;
    
    requestWrapper.setCustomDomain("api.gateway.example", null, null);

    return  executeMtopRequest(requestWrapper, MtopResponseWrapper.class);
    
    }
        
    /**
     * Same shape as queryAgents, aimed at the skill query API.
     */
    @Override
    public MtopResponseWrapper querySkills(final String teamId,final String version,final String packageRegion) throws MtopException {
        MtopRequestWrapper requestWrapper = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.meta.skill.query","1.0","POST");
        
        requestWrapper.addRequestParameters("teamId",teamId);
            
        requestWrapper.addRequestParameters("version",version);
            
        requestWrapper.addRequestParameters("packageRegion",packageRegion);
            
        
            requestWrapper.appendDefaultParams = false;
    
    requestWrapper.setCustomDomain("api.gateway.example", null, null);

    return  executeMtopRequest(requestWrapper, MtopResponseWrapper.class);
    
    }
        
    /**
     * Sends the same eleven agent fields as createAgent, in the same order.
     */
    @Override
    public MtopResponseWrapper updateAgent(final String agentId,final String teamId,final String name,
    final String avatar,final String description,final String source,
    final String agentType,final String templateId,final String hubVisibility,
    final String creator,final String packageRegion) throws MtopException {
        MtopRequestWrapper requestWrapper = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.meta.agent.update","1.0","POST");
        
        requestWrapper.addRequestParameters("agentId",agentId);
            
        requestWrapper.addRequestParameters("teamId",teamId);
            
        requestWrapper.addRequestParameters("name",name);
            
        requestWrapper.addRequestParameters("avatar",avatar);
            
        requestWrapper.addRequestParameters("description",description);
            
        requestWrapper.addRequestParameters("source",source);
            
        requestWrapper.addRequestParameters("agentType",agentType);
            
        requestWrapper.addRequestParameters("templateId",templateId);
            
        requestWrapper.addRequestParameters("hubVisibility",hubVisibility);
            
        requestWrapper.addRequestParameters("creator",creator);
            
        requestWrapper.addRequestParameters("packageRegion",packageRegion);
            
        
            requestWrapper.appendDefaultParams = false;
    
    requestWrapper.setCustomDomain("api.gateway.example", null, null);

    return  executeMtopRequest(requestWrapper, MtopResponseWrapper.class);
    
    }
        
    /**
     * Sends nine fields, a subset of createSession. There is no type, no ref agent fields, no
     * groupId, no imSourceMeta and no updatedAtMs.
     */
    @Override
    public MtopResponseWrapper updateSession(final String sessionId,final String teamId,final String name,
    final String status,final String pinned,final String state,
    final String archivedAtMs,final String mode,final String packageRegion) throws MtopException {
        MtopRequestWrapper requestWrapper = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.meta.session.update","1.0","POST");
        
        requestWrapper.addRequestParameters("sessionId",sessionId);
            
        requestWrapper.addRequestParameters("teamId",teamId);
            
        requestWrapper.addRequestParameters("name",name);
            
        requestWrapper.addRequestParameters("status",status);
            
        requestWrapper.addRequestParameters("pinned",pinned);
            
        requestWrapper.addRequestParameters("state",state);
            
        requestWrapper.addRequestParameters("archivedAtMs",archivedAtMs);
            
        requestWrapper.addRequestParameters("mode",mode);
            
        requestWrapper.addRequestParameters("packageRegion",packageRegion);
            
        
            requestWrapper.appendDefaultParams = false;
    
    requestWrapper.setCustomDomain("api.gateway.example", null, null);

    return  executeMtopRequest(requestWrapper, MtopResponseWrapper.class);
    
    }
    
}
