package org.talend.apifirst.core.diff;

/**
 * How much one operation change affects existing consumers.
 */
public enum ChangeImpact {
    NONE,          // 完全没有区别，或只是格式/排序的变化
    BREAKING,      // 可能对已有消费者产生破坏（如删字段、改类型、加必填）
    NON_BREAKING,  // 安全变更（如加可选字段、宽松放宽约束）
    DOC_ONLY,      // 只改 description/example/tags 等说明性内容
    UNKNOWN        // 暂时无法归类
}
