// Stand-in gateway (stubs.gateway): the install jobs a device's agent runs for the rc commands
// agent.install.start/status and plugin.install.start/status (see WsGateway). The packages and
// plugins it can install are added to its catalog (a package gives one agent, a plugin one or more).
// A start queues a job (same requestKey on the same device: the same job, unless retryFailedJob asks
// again after a failure); each status query moves the job one step: queued, running, then
// succeeded (the agents join the device's agent list) or, for a code not in the catalog, failed
// (PACKAGE_NOT_FOUND / PLUGIN_NOT_FOUND, not retryable). A job is known only to its own device.
package stubs.gateway;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class InstallJobs {
    private final Map<String, String> packages = new ConcurrentHashMap<>();
    private final Map<String, List<String>> plugins = new ConcurrentHashMap<>();
    /** jobId -> job; each job keeps its device, kind and code in fields the answer leaves out. */
    private final Map<String, JSONObject> jobs = new ConcurrentHashMap<>();

    /** An agent package the agent hub can install: installing it gives the agent agentId. */
    public void addPackage(String packageCode, String agentId) {
        packages.put(packageCode, agentId);
    }

    /** A plugin that creates these agents when installed (the first is its primary agent). */
    public void addPlugin(String pluginCode, String... agentIds) {
        plugins.put(pluginCode, Arrays.asList(agentIds));
    }

    static boolean handles(String event) {
        return event.startsWith("agent.install.") || event.startsWith("plugin.install.");
    }

    synchronized JSONObject run(long deviceId, List<String> deviceAgents, String event, JSONObject params)
            throws GatewayError {
        switch (event) {
            case "agent.install.start":
                return start(deviceId, "agent", required(params, "packageCode"), params);
            case "plugin.install.start":
                return start(deviceId, "plugin", required(params, "pluginCode"), params);
            case "agent.install.status":
            case "plugin.install.status":
                return step(deviceId, deviceAgents, event.startsWith("agent.") ? "agent" : "plugin",
                        required(params, "jobId"));
            default:
                throw new GatewayError("UNKNOWN_EVENT", "unsupported event: " + event);
        }
    }

    private JSONObject start(long deviceId, String kind, String code, JSONObject params) throws GatewayError {
        String requestKey = required(params, "requestKey");
        for (JSONObject job : jobs.values()) {
            if (job.getLongValue("_device") == deviceId && kind.equals(job.getString("_kind"))
                    && requestKey.equals(job.getString("_requestKey"))
                    && !("failed".equals(job.getString("state")) && params.getBooleanValue("retryFailedJob"))) {
                return answer(job);
            }
        }
        JSONObject job = new JSONObject();
        job.put("jobId", UUID.randomUUID().toString());
        job.put("state", "queued");
        job.put("progress", 0);
        job.put("attempt", 1);
        job.put(kind.equals("agent") ? "packageCode" : "pluginId", code);
        if (params.getString("versionNo") != null) {
            job.put("versionNo", params.getString("versionNo"));
        }
        for (String echoed : new String[]{"flowId", "installAttemptId"}) {
            if (params.getString(echoed) != null) {
                job.put(echoed, params.getString(echoed));
            }
        }
        job.put("_device", deviceId);
        job.put("_kind", kind);
        job.put("_code", code);
        job.put("_requestKey", requestKey);
        jobs.put(job.getString("jobId"), job);
        return answer(job);
    }

    private JSONObject step(long deviceId, List<String> deviceAgents, String kind, String jobId) throws GatewayError {
        JSONObject job = jobs.get(jobId);
        if (job == null || job.getLongValue("_device") != deviceId || !kind.equals(job.getString("_kind"))) {
            throw new GatewayError("JOB_NOT_FOUND", "no install job " + jobId);
        }
        String code = job.getString("_code");
        switch (job.getString("state")) {
            case "queued":
                job.put("state", "running");
                job.put("progress", 50);
                job.put("currentStep", "install");
                break;
            case "running":
                List<String> agents = kind.equals("agent")
                        ? (packages.containsKey(code) ? Arrays.asList(packages.get(code)) : null)
                        : plugins.get(code);
                job.remove("currentStep");
                if (agents == null) {
                    JSONObject error = new JSONObject();
                    error.put("code", kind.equals("agent") ? "PACKAGE_NOT_FOUND" : "PLUGIN_NOT_FOUND");
                    error.put("message", "no " + kind + " package " + code);
                    error.put("retryable", false);
                    job.put("state", "failed");
                    job.put("error", error);
                    break;
                }
                job.put("state", "succeeded");
                job.put("progress", 100);
                if (kind.equals("agent")) {
                    job.put("agentId", agents.get(0));
                } else {
                    job.put("createdAgentIds", new JSONArray(new java.util.ArrayList<Object>(agents)));
                    job.put("primaryAgentId", agents.get(0));
                }
                for (String agent : agents) {
                    if (!deviceAgents.contains(agent)) {
                        deviceAgents.add(agent);
                    }
                }
                break;
            default:
                break;
        }
        return answer(job);
    }

    private static JSONObject answer(JSONObject job) {
        JSONObject answer = new JSONObject();
        for (Map.Entry<String, Object> field : job.entrySet()) {
            if (!field.getKey().startsWith("_") && field.getValue() != null) {
                answer.put(field.getKey(), field.getValue());
            }
        }
        return answer;
    }

    private static String required(JSONObject params, String name) throws GatewayError {
        String value = params.getString(name);
        if (value == null || value.trim().isEmpty()) {
            throw new GatewayError("INVALID_PARAMS", name + " is required");
        }
        return value;
    }
}
