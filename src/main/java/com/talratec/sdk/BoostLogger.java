/*
 * Holds one session as a JSON tree in memory and mirrors it to boost_logs/core.json after each
 * change. The constructor deletes any old core.json and writes a fresh skeleton with
 * performanceData and coreStatus sections. Each mutator takes the write lock, edits currentSession
 * by dot-separated path, by merge or by replacement, then rewrites the whole file through
 * saveSessionUnlocked. getCurrentSession takes the read lock and returns a copy.
 * updatePerformanceSummary folds the boostPerformanceMetrics array into averages, stability scores
 * and improvement percentages. After release the session is null, and later calls that reach it
 * log an error instead of changing anything.
 */
package com.talratec.sdk;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoostLogger {
    private final Context context;
    /**
     * Replaced whole by initSession and set to null by release; after construction it is only read
     * or changed under lock.
     */
    private JSONObject currentSession;
    private static final String LOG_FOLDER = "boost_logs";
    private static final String CURRENT_LOG_FILE = "core.json";

    private static final int BUFFER_SIZE = 8192;
    /**
     * Starting size of each accumulator's sample lists.
     */
    private static final int INITIAL_CAPACITY = 16;

    /**
     * The write lock guards every mutation and file save; the read lock is used only to copy the
     * session out.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public BoostLogger(Context context, int dataCollectionInterval) {
        this.context = context.getApplicationContext();
        // Keeps the session non-null even if initSession throws before it builds the skeleton.
        this.currentSession = new JSONObject();
        initSession(dataCollectionInterval);
    }

    private void initSession(int dataCollectionInterval) {
        lock.writeLock().lock();
        try {
            File logDir = new File(context.getExternalFilesDir(""), LOG_FOLDER);
            if (!logDir.exists()) logDir.mkdirs();

            File logFile = new File(logDir, CURRENT_LOG_FILE);
            // Deleting first means that if the save below fails, no file from an earlier session
            // is left behind.
            if (logFile.exists()) logFile.delete();

            currentSession = new JSONObject();

            JSONObject performanceData = new JSONObject()
                    .put("boostPerformanceMetrics", new JSONArray())
                    .put("performanceSummary", new JSONObject())
                    .put("dataCollectionInterval", dataCollectionInterval);

            currentSession.put("performanceData", performanceData);
            currentSession.put("coreStatus", new JSONObject());

            // Called while holding the write lock, which every caller of saveSessionUnlocked must
            // do.
            saveSessionUnlocked();
        } catch (Exception e) {
            VLog.e("Init session error: " + e.getMessage());
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void appendToArray(String arrayPath, JSONObject item) {
        if (item == null || arrayPath == null || arrayPath.isEmpty()) return;

        lock.writeLock().lock();
        try {
            // Split limit 2 keeps everything after the first dot as one key, so 'a.b.c' appends to
            // an array named 'b.c' in section 'a'.
            String[] pathParts = arrayPath.split("\\.", 2);
            if (pathParts.length != 2) {
                throw new IllegalArgumentException("Invalid path format. Use 'section.arrayName'");
            }

            JSONObject targetSection = currentSession.optJSONObject(pathParts[0]);
            // A missing section is not created; the item is dropped with no log and no save.
            if (targetSection != null) {
                JSONArray targetArray = targetSection.optJSONArray(pathParts[1]);
                // optJSONArray also returns null when the key holds a non-array value, which is
                // then replaced by a new array holding only this item.
                if (targetArray == null) {
                    targetArray = new JSONArray();
                    targetSection.put(pathParts[1], targetArray);
                }
                targetArray.put(item);
                saveSessionUnlocked();
            }
        } catch (Exception e) {
            VLog.e("Append to array error: " + e.getMessage());
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void setSection(String sectionName, JSONObject sectionData) {
        if (sectionData == null || sectionName == null || sectionName.isEmpty()) return;

        lock.writeLock().lock();
        try {
            currentSession.put(sectionName, sectionData);
            saveSessionUnlocked();
        } catch (Exception e) {
            VLog.e("Set section error: " + e.getMessage());
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void mergeJson(String json) {
        if (json == null || json.isEmpty()) return;

        lock.writeLock().lock();
        try {
            // Malformed JSON throws here and is logged, leaving the session untouched.
            JSONObject newData = new JSONObject(json);
            mergeJsonObject(currentSession, newData);
            saveSessionUnlocked();
        } catch (Exception e) {
            VLog.e("Merge json error: " + e.getMessage());
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * 递归合并JSON对象
     * 键不存在则创建，键存在且为对象/数组则合并，否则覆盖
     */
    private void mergeJsonObject(JSONObject existing, JSONObject newData) throws Exception {
        // Example: existing {a:{x:1}, l:[1]} merged with {a:{y:2}, l:[2], b:3} gives {a:{x:1,y:2},
        // l:[1,2], b:3}. Arrays are not deduplicated, so merging the same array twice appends its
        // elements twice.
        Iterator<String> keys = newData.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object newValue = newData.get(key);

            if (!existing.has(key)) {
                // 键不存在，直接添加
                existing.put(key, newValue);
            } else {
                // 键存在，检查类型
                if (newValue instanceof JSONObject) {
                    JSONObject existingValue = existing.optJSONObject(key);
                    if (existingValue != null) {
                        // 递归合并对象
                        mergeJsonObject(existingValue, (JSONObject) newValue);
                    } else {
                        // 原值不是对象,直接覆盖
                        existing.put(key, newValue);
                    }
                } else if (newValue instanceof JSONArray) {
                    JSONArray existingArray = existing.optJSONArray(key);
                    if (existingArray != null) {
                        // 合并数组（追加新元素）
                        mergeJsonArray(existingArray, (JSONArray) newValue);
                    } else {
                        // 原值不是数组,直接覆盖
                        existing.put(key, newValue);
                    }
                } else {
                    // 基本类型直接覆盖
                    existing.put(key, newValue);
                }
            }
        }
    }

    /**
     * 合并JSON数组（将新数组的元素追加到现有数组末尾）
     */
    private void mergeJsonArray(JSONArray existing, JSONArray newArray) throws Exception {
        int newLength = newArray.length();
        for (int i = 0; i < newLength; i++) {
            // Elements are appended in order, with no duplicate check.
            existing.put(newArray.get(i));
        }
    }

    public void updateObject(String objectPath, JSONObject newData) {
        if (newData == null || objectPath == null || objectPath.isEmpty()) return;

        lock.writeLock().lock();
        try {
            // Uses the same first-dot split as appendToArray. The object under that key is
            // replaced, not merged, and a missing section makes the call a silent no-op.
            String[] pathParts = objectPath.split("\\.", 2);
            if (pathParts.length != 2) {
                throw new IllegalArgumentException("Invalid path format. Use 'section.objectName'");
            }

            JSONObject targetSection = currentSession.optJSONObject(pathParts[0]);
            if (targetSection != null) {
                targetSection.put(pathParts[1], newData);
                saveSessionUnlocked();
            }
        } catch (Exception e) {
            VLog.e("Update object error: " + e.getMessage());
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void updateField(String fieldPath, Object newValue) {
        // A null value is ignored rather than clearing the field.
        if (newValue == null || fieldPath == null || fieldPath.isEmpty()) return;

        lock.writeLock().lock();
        try {
            // Unlimited split: the first part is the section, the middle parts are objects created
            // as needed, and the last part is the key. Example: 'coreStatus.net.ping' sets ping
            // inside coreStatus.net, creating net if it is absent.
            String[] pathParts = fieldPath.split("\\.");

            if (pathParts.length < 2) {
                throw new IllegalArgumentException("Invalid path format. Use 'section.objectName.fieldName'");
            }

            JSONObject targetSection = currentSession.optJSONObject(pathParts[0]);
            if (targetSection == null) return;

            if (pathParts.length == 2) {
                targetSection.put(pathParts[1], newValue);
            } else {
                JSONObject current = targetSection.optJSONObject(pathParts[1]);
                // An intermediate key holding a non-object also yields null here and is
                // overwritten by a new object.
                if (current == null) {
                    current = new JSONObject();
                    targetSection.put(pathParts[1], current);
                }

                for (int i = 2; i < pathParts.length - 1; i++) {
                    JSONObject next = current.optJSONObject(pathParts[i]);
                    if (next == null) {
                        next = new JSONObject();
                        current.put(pathParts[i], next);
                    }
                    current = next;
                }

                current.put(pathParts[pathParts.length - 1], newValue);
            }

            saveSessionUnlocked();
        } catch (Exception e) {
            VLog.e("Update field error: " + e.getMessage());
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void updateFields(Map<String, Object> fieldUpdates) {
        if (fieldUpdates == null || fieldUpdates.isEmpty()) return;

        lock.writeLock().lock();
        try {
            // All paths are applied under one lock with a single file write. An invalid path
            // throws out of the loop, so later entries are skipped and earlier in-memory changes
            // are not saved until the next successful save.
            for (Map.Entry<String, Object> entry : fieldUpdates.entrySet()) {
                String fieldPath = entry.getKey();
                Object newValue = entry.getValue();
                updateFieldUnlocked(fieldPath, newValue);
            }
            saveSessionUnlocked();
        } catch (Exception e) {
            VLog.e("Update fields error: " + e.getMessage());
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Same path walk as updateField but with no locking or saving; the caller must hold the write
     * lock and save afterwards.
     */
    private void updateFieldUnlocked(String fieldPath, Object newValue) throws Exception {
        if (newValue == null || fieldPath == null || fieldPath.isEmpty()) return;

        String[] pathParts = fieldPath.split("\\.");
        if (pathParts.length < 2) {
            throw new IllegalArgumentException("Invalid path format");
        }

        JSONObject targetSection = currentSession.optJSONObject(pathParts[0]);
        if (targetSection == null) return;

        if (pathParts.length == 2) {
            targetSection.put(pathParts[1], newValue);
        } else {
            JSONObject current = targetSection.optJSONObject(pathParts[1]);
            if (current == null) {
                current = new JSONObject();
                targetSection.put(pathParts[1], current);
            }

            for (int i = 2; i < pathParts.length - 1; i++) {
                JSONObject next = current.optJSONObject(pathParts[i]);
                if (next == null) {
                    next = new JSONObject();
                    current.put(pathParts[i], next);
                }
                current = next;
            }

            current.put(pathParts[pathParts.length - 1], newValue);
        }
    }

    /**
     * The caller must hold the write lock. The directory is not created here, and failures are
     * only logged, so callers cannot tell that a save failed.
     */
    private void saveSessionUnlocked() {
        File logDir = new File(context.getExternalFilesDir(""), LOG_FOLDER);
        File logFile = new File(logDir, CURRENT_LOG_FILE);

        try (FileWriter w = new FileWriter(logFile)) {
            w.write(currentSession.toString(2));
            w.flush();
        } catch (Exception e) {
            VLog.e("Save session error: " + e.getMessage());
        }
    }

    public void updatePerformanceSummary() {
        lock.writeLock().lock();
        try {
            JSONObject performanceData = currentSession.optJSONObject("performanceData");

            if (performanceData == null) return;

            JSONArray metrics = performanceData.optJSONArray("boostPerformanceMetrics");
            // With no metrics, the previous summary and the file stay as they are.
            if (metrics == null || metrics.length() == 0) return;

            // 为每种数据创建独立的累加器
            PingSummaryAccumulator rawPingAcc = new PingSummaryAccumulator();
            PingSummaryAccumulator directPingAcc = new PingSummaryAccumulator();
            PingSummaryAccumulator boostPingAcc = new PingSummaryAccumulator();
            PingSummaryAccumulator localPingAcc = new PingSummaryAccumulator();

            // Each call rebuilds all four accumulators from the full array, so the summary is
            // recomputed from scratch rather than incrementally.
            final int length = metrics.length();
            for (int i = 0; i < length; i++) {
                JSONObject metric = metrics.optJSONObject(i);
                // Entries that are not objects are skipped.
                if (metric == null) continue;

                processMetric(metric, rawPingAcc, directPingAcc, boostPingAcc, localPingAcc);
            }

            // 计算最终的汇总数据
            JSONObject summary = calculateSummary(rawPingAcc, directPingAcc, boostPingAcc, localPingAcc);

            // Replaces the previous summary outright, so keys not produced by this computation
            // disappear.
            performanceData.put("performanceSummary", summary);
            saveSessionUnlocked();

        } catch (Exception e) {
            VLog.e("Update performance summary error: " + e.getMessage());
        } finally {
            lock.writeLock().unlock();
        }
    }

    private void processMetric(JSONObject metric,
                               PingSummaryAccumulator rawAcc,
                               PingSummaryAccumulator directAcc,
                               PingSummaryAccumulator boostAcc,
                               PingSummaryAccumulator localAcc) {
        // 处理 raw 数据
        JSONObject rawNode = metric.optJSONObject("raw");
        if (rawNode != null) {
            // optInt falls back to 0, so a node without ping adds no ping sample, but a node
            // without packetLoss still counts a loss of 0.
            rawAcc.addSample(rawNode.optInt("ping", 0), rawNode.optInt("packetLoss", 0));
        }

        // 处理 direct 数据
        JSONObject directNode = metric.optJSONObject("direct");
        if (directNode != null) {
            directAcc.addSample(directNode.optInt("ping", 0), directNode.optInt("packetLoss", 0));
        }

        // 处理 boost 数据
        JSONObject boostNode = metric.optJSONObject("boost");
        if (boostNode != null) {
            boostAcc.addSample(boostNode.optInt("ping", 0), boostNode.optInt("packetLoss", 0));
        }

        // 处理 local 数据
        JSONObject localNode = metric.optJSONObject("local");
        if (localNode != null) {
            // Local nodes carry their ping under pingAvg rather than ping.
            localAcc.addSample(localNode.optInt("pingAvg", 0), localNode.optInt("packetLoss", 0));
        }
    }

    private JSONObject calculateSummary(PingSummaryAccumulator rawAcc,
                                        PingSummaryAccumulator directAcc,
                                        PingSummaryAccumulator boostAcc,
                                        PingSummaryAccumulator localAcc) throws Exception {
        JSONObject summary = new JSONObject();

        // Raw 数据汇总
        if (rawAcc.validPingSamples > 0) {
            // Math.round turns the double mean into a whole-number long. Raw and local get no
            // stability scores.
            summary.put("avgRawPing", Math.round(rawAcc.totalPing / rawAcc.validPingSamples));
            summary.put("rawPingSampleCount", rawAcc.validPingSamples);
        }
        if (rawAcc.validPacketLossSamples > 0) {
            summary.put("avgRawPacketLoss", round(rawAcc.totalPacketLoss / rawAcc.validPacketLossSamples, 1));
            summary.put("rawPacketLossSampleCount", rawAcc.validPacketLossSamples);
        }

        // Direct 数据汇总
        if (directAcc.validPingSamples > 0) {
            double avgPing = directAcc.totalPing / directAcc.validPingSamples;
            summary.put("avgDirectPing", Math.round(avgPing));
            summary.put("directPingSampleCount", directAcc.validPingSamples);
            // Stability is 100 minus the population standard deviation and is not clamped, so a
            // spread above 100 goes negative. Example: pings 40, 50 and 60 give mean 50, variance
            // 66.67, deviation 8.165 and score 91.8.
            double stability = 100.0 - Math.sqrt(directAcc.calculatePingVariance(avgPing));
            summary.put("directPingStabilityScore", round(stability, 1));
        }
        if (directAcc.validPacketLossSamples > 0) {
            double avgLoss = directAcc.totalPacketLoss / directAcc.validPacketLossSamples;
            summary.put("avgDirectPacketLoss", round(avgLoss, 1));
            summary.put("directPacketLossSampleCount", directAcc.validPacketLossSamples);
            double stability = 100.0 - Math.sqrt(directAcc.calculatePacketLossVariance(avgLoss));
            summary.put("directPacketLossStabilityScore", round(stability, 1));
        }

        // Boost 数据汇总
        if (boostAcc.validPingSamples > 0) {
            double avgPing = boostAcc.totalPing / boostAcc.validPingSamples;
            summary.put("avgBoostPing", Math.round(avgPing));
            summary.put("boostPingSampleCount", boostAcc.validPingSamples);
            double stability = 100.0 - Math.sqrt(boostAcc.calculatePingVariance(avgPing));
            summary.put("boostPingStabilityScore", round(stability, 1));
        }
        if (boostAcc.validPacketLossSamples > 0) {
            double avgLoss = boostAcc.totalPacketLoss / boostAcc.validPacketLossSamples;
            summary.put("avgBoostPacketLoss", round(avgLoss, 1));
            summary.put("boostPacketLossSampleCount", boostAcc.validPacketLossSamples);
            double stability = 100.0 - Math.sqrt(boostAcc.calculatePacketLossVariance(avgLoss));
            summary.put("boostPacketLossStabilityScore", round(stability, 1));
        }

        // Local 数据汇总
        if (localAcc.validPingSamples > 0) {
            summary.put("avgLocalPing", Math.round(localAcc.totalPing / localAcc.validPingSamples));
            summary.put("localPingSampleCount", localAcc.validPingSamples);
        }
        if (localAcc.validPacketLossSamples > 0) {
            summary.put("avgLocalPacketLoss", round(localAcc.totalPacketLoss / localAcc.validPacketLossSamples, 1));
            summary.put("localPacketLossSampleCount", localAcc.validPacketLossSamples);
        }

        // 计算改善指标
        calculateImprovements(summary, rawAcc, directAcc, boostAcc);

        return summary;
    }

    private void calculateImprovements(JSONObject summary,
                                       PingSummaryAccumulator rawAcc,
                                       PingSummaryAccumulator directAcc,
                                       PingSummaryAccumulator boostAcc) throws Exception {
        // Ping 改善计算
        if (rawAcc.validPingSamples > 0) {
            // The raw mean is positive whenever samples exist, since only pings above 0 are
            // counted. Boost is compared first, and direct only when there are no boost samples.
            // Example: raw 80 and boost 60 give 25.0; a slower boost gives a negative value.
            double rawAvgPing = rawAcc.totalPing / rawAcc.validPingSamples;

            if (boostAcc.validPingSamples > 0) {
                double boostAvgPing = boostAcc.totalPing / boostAcc.validPingSamples;
                double improvement = (rawAvgPing - boostAvgPing) / rawAvgPing * 100.0;
                summary.put("avgPingImprovement", round(improvement, 1));
            } else if (directAcc.validPingSamples > 0) {
                double directAvgPing = directAcc.totalPing / directAcc.validPingSamples;
                double improvement = (rawAvgPing - directAvgPing) / rawAvgPing * 100.0;
                summary.put("avgPingImprovement", round(improvement, 1));
            }
        } else if (boostAcc.validPingSamples > 0 || directAcc.validPingSamples > 0) {
            // With no raw samples but some boost or direct ones, improvement is reported as a flat
            // 100.0.
            summary.put("avgPingImprovement", round(100.0, 1));
        }

        // Packet Loss 减少计算
        if (rawAcc.validPacketLossSamples > 0) {
            double rawAvgLoss = rawAcc.totalPacketLoss / rawAcc.validPacketLossSamples;

            if (boostAcc.validPacketLossSamples > 0) {
                double boostAvgLoss = boostAcc.totalPacketLoss / boostAcc.validPacketLossSamples;
                // Reduction is skipped when the raw loss averages 0, which avoids dividing by
                // zero; with no raw loss samples, no reduction key is written at all.
                if (rawAvgLoss > 0) {
                    double reduction = ((rawAvgLoss - boostAvgLoss) / rawAvgLoss) * 100.0;
                    summary.put("avgPacketLossReduction", round(reduction, 1));
                }
            } else if (directAcc.validPacketLossSamples > 0) {
                double directAvgLoss = directAcc.totalPacketLoss / directAcc.validPacketLossSamples;
                if (rawAvgLoss > 0) {
                    double reduction = ((rawAvgLoss - directAvgLoss) / rawAvgLoss) * 100.0;
                    summary.put("avgPacketLossReduction", round(reduction, 1));
                }
            }
        }
    }

    private double round(double value, int places) {
        double scale = Math.pow(10, places);
        // Example: 91.6496 with 1 place scales to 916.496, rounds to 916 and returns 91.6.
        return Math.round(value * scale) / scale;
    }

    /**
     * Keeps running totals for the means and every value for the variance. Ping samples must be
     * above 0 and loss samples at least 0, and the two are counted separately.
     */
    private static class PingSummaryAccumulator {
        double totalPing = 0.0;
        double totalPacketLoss = 0.0;
        List<Double> pingValues = new ArrayList<>(INITIAL_CAPACITY);
        List<Double> packetLossValues = new ArrayList<>(INITIAL_CAPACITY);
        int validPingSamples = 0;
        int validPacketLossSamples = 0;

        void addSample(int ping, int packetLoss) {
            if (ping > 0) {
                totalPing += ping;
                pingValues.add((double) ping);
                validPingSamples++;
            }
            if (packetLoss >= 0) {
                totalPacketLoss += packetLoss;
                packetLossValues.add((double) packetLoss);
                validPacketLossSamples++;
            }
        }

        double calculatePingVariance(double mean) {
            return calculateVariance(pingValues, mean);
        }

        double calculatePacketLossVariance(double mean) {
            return calculateVariance(packetLossValues, mean);
        }

        private double calculateVariance(List<Double> values, double mean) {
            // Population variance, dividing by n, in both branches. The stream branch runs only on
            // API 24 and later, where java.util.stream exists.
            if (values.isEmpty()) return 0.0;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return values.stream()
                        .mapToDouble(v -> Math.pow(v - mean, 2))
                        .average()
                        .orElse(0.0);
            } else {
                double sum = 0.0;
                final int size = values.size();
                for (int i = 0; i < size; i++) {
                    sum += Math.pow(values.get(i) - mean, 2);
                }
                return sum / size;
            }
        }
    }

    public JSONObject getCurrentSession() {
        lock.readLock().lock();
        try {
            // Deep copy by serialising and reparsing, so callers cannot change the live session.
            // Any error, including a released session, yields an empty object.
            return new JSONObject(currentSession.toString());
        } catch (Exception e) {
            VLog.e("Get current session error: " + e.getMessage());
            return new JSONObject();
        } finally {
            lock.readLock().unlock();
        }
    }

    public String getCurrentLogFilePath() {
        // Builds the path without locking and without checking that the file exists.
        File logDir = new File(context.getExternalFilesDir(""), LOG_FOLDER);
        File logFile = new File(logDir, CURRENT_LOG_FILE);
        return logFile.getAbsolutePath();
    }

    public void release() {
        lock.writeLock().lock();
        try {
            saveSessionUnlocked();
            // The save runs before nulling so the last state reaches disk; after this, every
            // locked method fails inside its try and logs.
            currentSession = null;
        } finally {
            lock.writeLock().unlock();
        }
    }
}
