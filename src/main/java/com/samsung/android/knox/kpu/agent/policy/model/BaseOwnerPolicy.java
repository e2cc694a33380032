package com.samsung.android.knox.kpu.agent.policy.model;

/**
 * Common type of DeviceOwnerPolicy and ProfileOwnerPolicy, so that appliers can read their area
 * from either owner model.
 */
public abstract class BaseOwnerPolicy implements IOwnerModel, Maskable {
}
