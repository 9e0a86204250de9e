package com.talratec.sdk;

import com.google.gson.Gson;

import java.util.Map;

/**
 * 结构化日志接口，附加字段以 JSON 传递。
 * <p>
 * 若 {@link TalraTecJni#getInstance()} 为 null 则静默丢弃。
 */
public class VLog {
    private static final Gson GSON = new Gson();

    // 使用 volatile 确保线程可见性。
    private static volatile boolean enableDebug = false;
    private static volatile boolean enableInfo = true;
    private static volatile boolean enableWarn = true;
    private static volatile boolean enableError = true;

    /**
     * 设置日志级别。
     * <ul>
     *   <li> 0 = 显示所有日志（debug, info, warn, error）</li>
     *   <li> 1 = 关闭 debug</li>
     *   <li> 2 = 关闭 debug, info</li>
     *   <li> 3 = 关闭 debug, info, warn</li>
     *   <li> 4 = 关闭 debug, info, warn, error</li>
     * </ul>
     *
     * @param level 日志级别
     */
    public static void setLogLevel(int level) {
        // Example: level 2 enables only warn and error. Any level ≤ 0 enables everything, and any
        // level ≥ 4 disables everything.
        enableDebug = (level <= 0);
        enableInfo = (level <= 1);
        enableWarn = (level <= 2);
        enableError = (level <= 3);
    }

    /**
     * 核心日志方法。
     *
     * @param level   0=DEBUG, 1=INFO, 2=WARN, 3=ERROR
     * @param message 日志消息，null 时丢弃
     * @param fields  附加结构化字段（可为 null）
     */
    public static void l(int level, String message, Map<String, Object> fields) {
        // A null message is dropped before its fields are serialized.
        if (message == null) {
            return;
        }
        String fieldsJson = null;
        if (fields != null && !fields.isEmpty()) {
            try {
                // If serialization fails, the fields are dropped but the message is still logged.
                fieldsJson = GSON.toJson(fields);
            } catch (Exception ignored) {
            }
        }
        TalraTecJni jni = TalraTecJni.getInstance();
        if (jni != null) {
            // When there are no fields, an empty string is passed instead of null.
            jni.vlog(level, message, fieldsJson != null ? fieldsJson : "");
        }
    }

    // ───── debug ─────

    /**
     * 输出 debug 级别日志。
     */
    public static void d(String msg, Map<String, Object> fields) {
        // Level filtering happens only in these wrappers. Calling l directly bypasses setLogLevel.
        if (enableDebug) {
            l(TalraTecJni.DEBUG, msg, fields);
        }
    }

    public static void d(String msg) {
        if (enableDebug) {
            l(TalraTecJni.DEBUG, msg, null);
        }
    }

    // ───── info ─────

    /**
     * 输出 info 级别日志。
     */
    public static void i(String msg, Map<String, Object> fields) {
        if (enableInfo) {
            l(TalraTecJni.INFO, msg, fields);
        }
    }

    public static void i(String msg) {
        if (enableInfo) {
            l(TalraTecJni.INFO, msg, null);
        }
    }

    // ───── warn ─────

    /**
     * 输出 warn 级别日志。
     */
    public static void w(String msg, Map<String, Object> fields) {
        if (enableWarn) {
            l(TalraTecJni.WARN, msg, fields);
        }
    }

    public static void w(String msg) {
        if (enableWarn) {
            l(TalraTecJni.WARN, msg, null);
        }
    }

    // ───── error ─────

    /**
     * 输出 error 级别日志。
     */
    public static void e(String msg, Map<String, Object> fields) {
        if (enableError) {
            l(TalraTecJni.ERROR, msg, fields);
        }
    }

    public static void e(String msg) {
        if (enableError) {
            l(TalraTecJni.ERROR, msg, null);
        }
    }
}
