package com.lormetia.music.model;

/**
 * 媒体库中一条数据
 */
public abstract class BaseMediaInfo {
    // 更新时间
    public long timestamp;
}
