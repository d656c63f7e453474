package com.alibaba.openatm.model;

/**
 * The "prefAb" JSON of the Orange group "prefAbConfig" (IM performance experiments).
 */
public class PrefAbModel {
}
