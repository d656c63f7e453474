/*
 * Each constructor fills one field: the origin name, the start time, or nothing. fromPage sets
 * both the origin and the page to the same name. TrackMap.addMap(TrackFrom) copies from, start and
 * nodes into an event's parameters, while the page, span context and IM track are read through
 * their getters.
 */
package android.alibaba.track.base.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Names the place a flow came from and records the nodes it passes, so the events it ends in
 * can say how they were reached.
 */
public class TrackFrom {

    private String from;
    private String fromPage;
    private String start;
    /**
     * Nodes keep insertion order and allow duplicates and null; getNodes returns this list itself,
     * so adding through it counts too.
     */
    private final List<String> nodes = new ArrayList<>();
    private HashMap<String, String> spanContext;
    private IImFullTrack imFullTrack;
    private long startTime;

    public TrackFrom() {
    }

    public TrackFrom(String from) {
        this.from = from;
    }

    public TrackFrom(long startTime) {
        this.startTime = startTime;
    }

    public static TrackFrom fromPage(String page) {
        TrackFrom trackFrom = new TrackFrom(page);
        trackFrom.fromPage = page;
        return trackFrom;
    }

    public String from() {
        return from;
    }

    public String getFromPage() {
        return fromPage;
    }

    public String getStart() {
        return start;
    }

    public TrackFrom setStart(String start) {
        this.start = start;
        return this;
    }

    public void addNode(String node) {
        nodes.add(node);
    }

    public List<String> getNodes() {
        return nodes;
    }

    public Map<String, String> getSpanContext() {
        return spanContext;
    }

    public void setSpanContext(HashMap<String, String> spanContext) {
        this.spanContext = spanContext;
    }

    public IImFullTrack getImFullTrack() {
        return imFullTrack;
    }

    public void setImFullTrack(IImFullTrack imFullTrack) {
        this.imFullTrack = imFullTrack;
    }
}
