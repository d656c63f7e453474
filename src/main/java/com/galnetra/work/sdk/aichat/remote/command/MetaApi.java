/*
 * Declares the metadata calls for chat sessions, agents, plugins and skills as annotated methods.
 * Each method is bound to an API name, version 1.0 and one shared online domain, and every
 * argument is sent under the key named by its parameter annotation. Sessions and agents get query,
 * create, update and delete calls, while plugins and skills get only a query. Every argument is a
 * String, including flags and millisecond timestamps, so callers must turn numbers and booleans
 * into text first. Each method returns the raw response wrapper or throws MtopException, and none
 * sets needLogin.
 */
package com.galnetra.work.sdk.aichat.remote.command;

import android.nirvana.core.api.annotation.http.MtopRequestAnno;
import android.nirvana.core.api.annotation.http._HTTP_PARAM;

import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

public interface MetaApi {
    /**
     * Takes teamId, version and packageRegion, the same three keys as the agent, plugin and skill
     * queries, so the four calls differ only in the API name they hit.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.meta.session.query", apiVersion = "1.0", onlineDomain = "gateway.primary.example")
    MtopResponseWrapper querySessions(@_HTTP_PARAM("teamId") String teamId, @_HTTP_PARAM("version") String version, @_HTTP_PARAM("packageRegion") String packageRegion) throws MtopException;

    /**
     * Sixteen arguments, all Strings and all positional, so the compiler cannot catch two swapped
     * values. pinned, archivedAtMs and updatedAtMs must already be text, for example a time of
     * 12345 ms passed as "12345".
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.meta.session.create", apiVersion = "1.0", onlineDomain = "gateway.primary.example")
    MtopResponseWrapper createSession(@_HTTP_PARAM("sessionId") String sessionId, @_HTTP_PARAM("teamId") String teamId, @_HTTP_PARAM("name") String name, @_HTTP_PARAM("type") String type, @_HTTP_PARAM("status") String status, @_HTTP_PARAM("refAgentId") String refAgentId, @_HTTP_PARAM("refAgentIcon") String refAgentIcon, @_HTTP_PARAM("refAgentName") String refAgentName, @_HTTP_PARAM("groupId") String groupId, @_HTTP_PARAM("pinned") String pinned, @_HTTP_PARAM("state") String state, @_HTTP_PARAM("archivedAtMs") String archivedAtMs, @_HTTP_PARAM("imSourceMeta") String imSourceMeta, @_HTTP_PARAM("mode") String mode, @_HTTP_PARAM("updatedAtMs") String updatedAtMs, @_HTTP_PARAM("packageRegion") String packageRegion) throws MtopException;

    /**
     * Puts teamId before sessionId, the reverse of createSession and updateSession, which take
     * sessionId first; both are Strings, so swapped arguments still compile.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.meta.session.delete", apiVersion = "1.0", onlineDomain = "gateway.primary.example")
    MtopResponseWrapper deleteSession(@_HTTP_PARAM("teamId") String teamId, @_HTTP_PARAM("sessionId") String sessionId, @_HTTP_PARAM("packageRegion") String packageRegion) throws MtopException;

    /**
     * Sends only part of the create fields: type, the refAgent fields, groupId, imSourceMeta and
     * updatedAtMs are absent, so this call cannot change them.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.meta.session.update", apiVersion = "1.0", onlineDomain = "gateway.primary.example")
    MtopResponseWrapper updateSession(@_HTTP_PARAM("sessionId") String sessionId, @_HTTP_PARAM("teamId") String teamId, @_HTTP_PARAM("name") String name, @_HTTP_PARAM("status") String status, @_HTTP_PARAM("pinned") String pinned, @_HTTP_PARAM("state") String state, @_HTTP_PARAM("archivedAtMs") String archivedAtMs, @_HTTP_PARAM("mode") String mode, @_HTTP_PARAM("packageRegion") String packageRegion) throws MtopException;

    /**
     * Same three keys as querySessions, sent to the agent query API instead.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.meta.agent.query", apiVersion = "1.0", onlineDomain = "gateway.primary.example")
    MtopResponseWrapper queryAgents(@_HTTP_PARAM("teamId") String teamId, @_HTTP_PARAM("version") String version, @_HTTP_PARAM("packageRegion") String packageRegion) throws MtopException;

    /**
     * Same eleven parameters in the same order as updateAgent, so one argument list can serve both
     * calls; hubVisibility and creator go out as plain strings like every other field.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.meta.agent.create", apiVersion = "1.0", onlineDomain = "gateway.primary.example")
    MtopResponseWrapper createAgent(@_HTTP_PARAM("agentId") String agentId, @_HTTP_PARAM("teamId") String teamId, @_HTTP_PARAM("name") String name, @_HTTP_PARAM("avatar") String avatar, @_HTTP_PARAM("description") String description, @_HTTP_PARAM("source") String source, @_HTTP_PARAM("agentType") String agentType, @_HTTP_PARAM("templateId") String templateId, @_HTTP_PARAM("hubVisibility") String hubVisibility, @_HTTP_PARAM("creator") String creator, @_HTTP_PARAM("packageRegion") String packageRegion) throws MtopException;

    /**
     * As with deleteSession, teamId comes before the id, unlike the agent create and update calls.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.meta.agent.delete", apiVersion = "1.0", onlineDomain = "gateway.primary.example")
    MtopResponseWrapper deleteAgent(@_HTTP_PARAM("teamId") String teamId, @_HTTP_PARAM("agentId") String agentId, @_HTTP_PARAM("packageRegion") String packageRegion) throws MtopException;

    /**
     * Unlike updateSession, this sends the full create field list rather than a subset.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.meta.agent.update", apiVersion = "1.0", onlineDomain = "gateway.primary.example")
    MtopResponseWrapper updateAgent(@_HTTP_PARAM("agentId") String agentId, @_HTTP_PARAM("teamId") String teamId, @_HTTP_PARAM("name") String name, @_HTTP_PARAM("avatar") String avatar, @_HTTP_PARAM("description") String description, @_HTTP_PARAM("source") String source, @_HTTP_PARAM("agentType") String agentType, @_HTTP_PARAM("templateId") String templateId, @_HTTP_PARAM("hubVisibility") String hubVisibility, @_HTTP_PARAM("creator") String creator, @_HTTP_PARAM("packageRegion") String packageRegion) throws MtopException;

    /**
     * Plugins have only this read call; no create, update or delete is declared for them.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.meta.plugin.query", apiVersion = "1.0", onlineDomain = "gateway.primary.example")
    MtopResponseWrapper queryPlugins(@_HTTP_PARAM("teamId") String teamId, @_HTTP_PARAM("version") String version, @_HTTP_PARAM("packageRegion") String packageRegion) throws MtopException;

    /**
     * Skills, like plugins, are read-only here and use the same teamId, version and packageRegion
     * keys.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.meta.skill.query", apiVersion = "1.0", onlineDomain = "gateway.primary.example")
    MtopResponseWrapper querySkills(@_HTTP_PARAM("teamId") String teamId, @_HTTP_PARAM("version") String version, @_HTTP_PARAM("packageRegion") String packageRegion) throws MtopException;
}
