package org.talend.apifirst.core.diff;

/**
 * Whether one operation exists in each version, and whether it changed.
 */
public enum DiffStatus {
    NEW,       // 旧版本没有，新版本新增的接口
    UPDATED,   // 两边都有，但接口本身发生了变化（路径/方法/请求/响应 schema 等）
    REMOVED,   // 旧版本有，新版本删除
    SAME       // 两边都有，且实质内容完全一致（只是格式/排序不同）
}
