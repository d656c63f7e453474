package com.alibaba.intl.android.tc.interceptor.pojo;

import java.io.Serializable;

/**
 * Where a matched link goes: a route path with placeholders ($1, $2 ... for the groups of the
 * source pattern), or the path an experiment names.
 */
public class Destination implements Serializable {
    public String path;
    public ExperimentInfo experiment;
}
