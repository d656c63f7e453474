/*
 * Keeps a bounded history of latency scores for each IP connection strategy, turns it into a
 * smoothed score per session, and saves it to a file with Java serialization. Request latency is
 * scored on the thread pool and appended by addScoreRecord. getSessionScore reads it back through
 * getSmoothedScore, which blends the mean and the newest score by a confidence built from
 * consistency and time decay. The shared scores map is guarded by the instance monitor. The static
 * raceDir is set by initialize in the constructor. Writes are throttled and delayed by
 * schedulePersist, and scheduleRestore runs restoreScores at most once, deleting an expired file
 * before merging the file's records into memory.
 */
package anet.channel.session;

import android.content.Context;

import anet.channel.Session;
import anet.channel.request.Request;
import anet.channel.statist.RequestStatistic;
import anet.channel.strategy.IConnStrategy;
import anet.channel.strategy.IPConnStrategy;
import anet.channel.util.ALog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import unnamed.ExpiryConfig;
import unnamed.AccsPreparer;
import unnamed.CompositeSessionConfig;
import unnamed.ThreadPoolHelper;

/**
 * 记录每个连接策略的请求评分，计算平滑评分，并将评分记录持久化到本地文件。
 */
public class SessionRaceManager {


    public static final String TAG = "awcn.SessionRaceManager";
    /**
     * MAX_RECORDS is the cap both for the number of strategy keys in scores and for the number of
     * records in each list.
     */
    public static final int MAX_RECORDS = 50;

    public static final String RACE_DIR_PREFIX = "awcn_race";
    public static final String SCORE_FILE_NAME = "session_score";

    /**
     * raceDir is static and shared by all instances; it stays null until initialize runs with a
     * non-null context.
     */
    public static File raceDir;

    /**
     * ScoreRecord is serialized as part of the whole map. If serialVersionUID changes, files
     * already on disk fail to read, and loadScores then deletes them.
     */
    public static class ScoreRecord implements Serializable {
        private static final long serialVersionUID = -4725454258962600811L;
        /**
         * requestScore lies in [0,1] and is rounded to four decimals before it is stored.
         */
        public double           requestScore;
        /**
         * timestamp is in wall-clock milliseconds and drives both the time decay and the per-list
         * expiry in persistScores.
         */
        public long    timestamp;             // 时间戳

        public ScoreRecord(double requestScore, long timestamp) {
            this.requestScore = requestScore;
            this.timestamp    = timestamp;
        }
    }

    /**
     *  key 为连接策略的唯一标识(uniqueId)，value 为该策略的评分记录。
     *  uniqueId 为0的情况不统计。
     */
    public Map<Integer, LinkedList<ScoreRecord>> scores = new LinkedHashMap<>();

    /**
     * restoring is set once and never cleared, so each instance restores at most once.
     */
    public volatile boolean restoring = false;

    /**
     * instance is volatile so the double-checked locking in getInstance never hands out a
     * half-built object.
     */
    public static volatile SessionRaceManager instance;

    /**
     * lastPersistTime is read and written only inside the synchronized schedulePersist.
     */
    public long lastPersistTime = 0L;

    public static SessionRaceManager getInstance() {
        if (instance == null) {
            synchronized (SessionRaceManager.class) {
                if (instance == null) {
                    instance = new SessionRaceManager();
                }
            }
        }
        return instance;
    }

    /**
     * The constructor sets the static raceDir as a side effect; with a null context, raceDir keeps
     * its previous value.
     */
    public SessionRaceManager() {
        initialize(AccsPreparer.getContext());
    }

    /**
     * 删除过期的文件
     */
    public static synchronized void removeExpiredFile() {
        File file = getScoreFile(SCORE_FILE_NAME);
        if (file == null) {
            return;
        }

        // Expiry is judged by the file's modification time, which every successful persistScores
        // refreshes by rewriting the file.
        if (System.currentTimeMillis() - file.lastModified() > ExpiryConfig.getExpireTime()) {
            ALog.info(TAG, "移除过期的文件", null, "file", file.getName(), "lastModified", file.lastModified());
            try {
                file.delete();
            } catch (Exception e) {
                ALog.error(TAG, "delete failed.", null);
            }
        }
    }

    /**
     * addScoreRecord ignores sessions whose strategy id is 0, so only IP strategies are tracked.
     */
    public final synchronized void addScoreRecord(Session session, SessionRaceManager.ScoreRecord record) {
        int unique = getStrategyId(session);
        if (unique == 0) {
            return;
        }

        LinkedList<SessionRaceManager.ScoreRecord> list = scores.get(unique);
        // A new key is put before the size check; because LinkedHashMap keeps insertion order, the
        // new key sits last and survives eviction.
        if (list == null) {
            list = new LinkedList<>();
            scores.put(unique, list);
        }

        // Keys are evicted in first-insertion order until fewer than MAX_RECORDS remain. For
        // example, 49 keys plus a new one make 50, the oldest key is dropped, and 49 keys are
        // left.
        if (scores.size() >= MAX_RECORDS) {
            Iterator<Integer> iter = scores.keySet().iterator();
            while (scores.size() >= MAX_RECORDS) {
                iter.next();
                iter.remove();
            }
        }

        // The list is trimmed from the oldest end before the append, so it ends at MAX_RECORDS at
        // most: 50 records drop to 49, and the add brings them back to 50.
        while (list.size() >= MAX_RECORDS) {
            list.removeFirst();
        }

        // Appending keeps lists ordered oldest to newest, which getLast and calculateTimeDecay
        // rely on.
        list.add(record);

        ALog.info(TAG, "addScoreRecord ", session.seq, "record",
                String.format("%.4f", record.requestScore), "totalRecord", list.size());
    }

    /**
     * Only an IPConnStrategy yields an id; a null session, a missing conn info or any other
     * strategy type returns 0, meaning "not tracked".
     */
    public static int getStrategyId(Session session) {
        if (session != null && session.getConnInfo() != null) {
            IConnStrategy strategy = session.getConnInfo().strategy;
            if (strategy instanceof IPConnStrategy) {
                return ((IPConnStrategy) strategy).getUniqueId();
            }
        }
        return 0;
    }

    /**
     * 对request打分
     * 当前通过细化RT与评分规则获得一个评分。
     * @param FirstReq
     * @param session
     * @param statistic
     */
    public void scoreRequest(Request FirstReq, Session session, final RequestStatistic statistic) {
        // The latency is firstDataTime minus serverRT; for example, 120 and 40 give 80. A negative
        // result is discarded, while zero is kept and later scores 1.0.
        long request2ResponseLatency = statistic.firstDataTime - statistic.serverRT;
        if (request2ResponseLatency < 0) {
            return;
        }

        // Scoring and storing run on the thread pool; addScoreRecord is synchronized, so these
        // tasks and readers stay serialized on the map.
        ThreadPoolHelper.submitTask(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            double requestScore = scoreLatencyOf(request2ResponseLatency);
                            // The score is rounded to four decimals, so 0.87654 becomes 0.8765.
                            requestScore = Math.round(requestScore * 10000) / 10000d;
                            ScoreRecord scoreRecord = new ScoreRecord(requestScore, System.currentTimeMillis());
                            addScoreRecord(session, scoreRecord);
                        } catch (Throwable e) {
                            ALog.e(TAG, "calcAndStoreOneRequestScore error.", null, e);
                        }
                    }
                }
        );
    }

    /**
     * 对request的返回的延迟进行评分
     *
     * 评分标准:
     * (1) latency <= T1 (1.0-0.9): 高斯衰减
     * (2) T1 < latency <= T2 (0.8-0.9)
     * (3) T2 < latency <= T3 (0.7-0.8)
     * (4) T3 < latency <= T4 (0.5-0.7)
     * (5) latency > T4 (<=0.5)
     *
     * @param latency rtt延迟
     * @return [0-1]，得分越高链路越好
     */
    public final double scoreLatencyOf(long latency) {
        // Non-positive latency gets the top score, 1.0.
        if (latency <= 0) {
            return 1.0;
        }

        // The thresholds are read on every call; the segments below join at 0.9, 0.8, 0.7 and 0.5
        // when T1 < T2 < T3 < T4.
        final double T1 = CompositeSessionConfig.getLatencyThreshold1();
        final double T2 = CompositeSessionConfig.getLatencyThreshold2();
        final double T3 = CompositeSessionConfig.getLatencyThreshold3();
        final double T4 = CompositeSessionConfig.getLatencyThreshold4();

        // This equals 0.9^((latency/T1)^2): 1.0 near zero, 0.9 at T1, and about 0.974 at T1/2.
        if (latency <= T1) {
            // 高斯衰减函数
            return Math.exp(Math.log(0.9) * Math.pow(latency / T1, 2));
        }

        // For example, with T1=100, T2=200 and a latency of 150, the score is 0.9 - 0.1*0.5 =
        // 0.85.
        if (latency <= T2) {
            // 分数从0.9线性降到0.8
            double score = 0.9 - 0.1 * (latency - T1) / (T2 - T1);
            return score;
        }

        if (latency <= T3) {
            // 分数从0.8线性降到0.7
            double score = 0.8 - 0.1 * (latency - T2) / (T3 - T2);
            return score;
        }

        // For example, with T3=300, T4=500 and a latency of 400, the score is 0.7 - 0.2*0.5 = 0.6.
        if (latency <= T4) {
            // 分数从0.7线性降到0.5
            double score = 0.7 - 0.2 * (latency - T3) / (T4 - T3);
            return score;
        }

        // 超长延迟的线性衰减，最低为0
        double score = 0.5 - 0.1 * (latency - T4) / 1000;
        return Math.max(0, score);
    }

    /**
     * 计算数据可信度[0-1]
     * @param scoreList 评分记录列表
     * @return 可信度[0-1]，1表示完全可信
     */
    public final double calculateConfidence(LinkedList<ScoreRecord> scoreList) {
        double consistency = calculateConsistency(scoreList);
        double timeDecay = calculateTimeDecay(scoreList);
        ALog.d(TAG, "calculateConfidence ", null, "consistency", consistency, "timeDecay", timeDecay);
        // The confidence is the plain average of two factors, each in (0,1], so it also lies in
        // (0,1].
        return (consistency + timeDecay) / 2.0;
    }

    /**
     * 计算一致性因子：基于历史数据的方差分析
     */
    public final double calculateConsistency(LinkedList<ScoreRecord> scores) {
        int size = scores.size();
        // With fewer than two samples, full consistency is returned.
        if (size < 2) {
            // 样本太少，设置固定
            return 1;
        }

        // 计算方差
        double sumSquares  = 0.0;
        double sumOfValues = 0.0;
        for (SessionRaceManager.ScoreRecord r : scores) {
            sumSquares += Math.pow(r.requestScore, 2);
            sumOfValues += r.requestScore;
        }
        double mean = sumOfValues / size;
        // The variance is computed as E[x²] minus the square of the mean; it is clamped at 0
        // because floating-point rounding can make it slightly negative.
        double variance = sumSquares / size - Math.pow(mean, 2);
        variance = Math.max(variance, 0);
        double std = Math.sqrt(variance);

        // 变异系数：[0,∞)
        double coefVariation = std / mean;

        // 一致性因子: (0 1]
        return 1.0 / (1 + coefVariation);
    }

    /**
     * 计算历史评分记录的平均分
     */
    public final double meanScore(LinkedList<ScoreRecord> scores) {
        double scoreTotal = 0.0;
        for (SessionRaceManager.ScoreRecord r : scores) {
            scoreTotal += r.requestScore;
        }
        return scoreTotal / scores.size();
    }

    /**
     * 计算平滑评分：综合历史数据和新数据
     *
     * @param unique 该链接策略的唯一标识
     * @return 综合评分
     */
    public synchronized double getSmoothedScore(int unique) {
        // 获取历史数据
        LinkedList<ScoreRecord> scoreList = scores.get(unique);
        // -1 tells the caller that no history exists for this strategy id.
        if (scoreList == null) {
            return -1;
        }

        // 可信度越高，历史平均分的权重越大
        double confidence    = calculateConfidence(scoreList);
        // The last element is the newest record, because addScoreRecord appends and restored
        // history is prepended.
        double lastScore     = scoreList.getLast().requestScore;
        double meanScore     = meanScore(scoreList);
        // 加权平均
        double advancedScore = confidence * meanScore + (1 - confidence) * lastScore;
        // 保留四位小数点
        advancedScore = Math.round(advancedScore * 10000) / 10000d;

        ALog.info(TAG, "getSmoothedScore ", null,
                "smoothScore", String.format("%.4f", advancedScore),
                "confidence", String.format("%.4f", confidence),
                "lastSrore", String.format("%.4f", lastScore),
                "meanSrore", String.format("%.4f", meanScore),
                "totalRecord", scoreList.size()
                );

        return advancedScore;
    }

    /**
     * @param session  会话
     * @return 该会话所用连接策略的评分
     */
    public double getSessionScore(Session session) {
        int strategyId = getStrategyId(session);
        // Untracked sessions report -1, the same sentinel getSmoothedScore uses for an unknown
        // strategy.
        if (strategyId == 0) {
            return -1;
        }
        return getSmoothedScore(strategyId);
    }

    /**
     * 计算时间衰减
     */
    public final double calculateTimeDecay(LinkedList<SessionRaceManager.ScoreRecord> scores) {
        if (scores.size() < 2) {
            return 1;
        }

        // The time span covers the oldest and newest records; it is 0 for a single timestamp,
        // which gives a decay of e^0 = 1.
        long earliest = scores.getFirst().timestamp;
        long latest = scores.getLast().timestamp;

        long timeSpan = Math.abs(latest - earliest);
        // A wider spread between the oldest and newest records lowers the decay factor, and with
        // it the confidence in the historical mean.
        double decay = Math.exp(-timeSpan / CompositeSessionConfig.getDecayTime() / 1000);
        return decay;
    }


    /************************************************************************************
     *
     *          持久化操作相关的接口
     *
     ************************************************************************************/

    /**
     * 初始化评分文件目录: files/awcn_race_xxx/
     */
    public final void initialize(Context context) {
        try {
            if (context == null) {
                return;
            }

            // 存放评分记录文件的目录
            raceDir = new File(context.getFilesDir(), RACE_DIR_PREFIX + "_" + AccsPreparer.getStorageSuffix());
            if (!ensureDirectory(raceDir)) {
                ALog.error(TAG, "create directory failed!!!", null, "dir", raceDir.getAbsolutePath());
            }
        } catch (Throwable e) {
            ALog.e(TAG, "SessionRaceManager initialize failed!!!", null, e);
        }
    }

    /**
     * ensureDirectory returns false only when mkdir fails; a null dir or an existing path counts
     * as success.
     */
    public static boolean ensureDirectory(File dir) {
        if (dir != null && !dir.exists()) {
            return dir.mkdir();
        }
        return true;
    }

    public static File getScoreFile(String fileName) {
        // The directory is re-created on each call in case it was removed, and the result is
        // ignored. While raceDir is null, File(File, String) resolves the bare file name alone.
        ensureDirectory(raceDir);
        return new File(raceDir, fileName);
    }

    /**
     * 最终的评分数据存储
     */
    public synchronized void schedulePersist() {
        long now = System.currentTimeMillis();
        // 两次持久化至少间隔30s
        if (now - lastPersistTime > 30_000) {
            lastPersistTime = now;
            // The write runs 500 ms later on the pool; persistScores takes the same lock, so it
            // waits for any addScoreRecord in progress.
            ThreadPoolHelper.submitDelayedTask(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                persistScores();
                            } catch (Throwable t) {
                                ALog.e(TAG, "persistScore fail. ", null, t);
                            }
                        }
                    },
                    500
            );
        }
    }

    /**
     * 落盘到文件中
     */
    public final synchronized boolean persistScores() {
        // An empty map returns true without touching any file already on disk.
        if (scores.isEmpty()) {
            return true;
        }

        // 删除部分过期数据
        Iterator<LinkedList<ScoreRecord>> itr = scores.values().iterator();
        while (itr.hasNext()) {
            LinkedList<ScoreRecord> record = itr.next();
            if (record == null || record.isEmpty() || record.getLast() == null) {
                continue;
            }
            // 如果数据过期，删除整个列表
            if (System.currentTimeMillis() - record.getLast().timestamp > ExpiryConfig.getExpireTime()) {
                itr.remove();
            }
        }

        File file = getScoreFile(SCORE_FILE_NAME);
        FileOutputStream fos = null;
        boolean result = false;
        try {
            // 创建输出流
            fos = new FileOutputStream(file);

            // 创建对象输出流
            ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(fos));

            // 将指定的对象写入到ObjectOutputStream中
            oos.writeObject(scores);

            // 写入字节
            oos.flush();

            // 关闭流
            oos.close();

            result = true;

            ALog.info(TAG, "评分记录写到本地完成.", null, "file", file.getAbsoluteFile(), "scoreCnt", scores.size());

        } catch (Exception e) {
            ALog.e(TAG, "persist fail. ", null, e, "file", file.getName());

            // 出错了删除整个文件
            try {
                if (file.exists()) {
                    file.delete();
                }
            } catch (Throwable ignore) {
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * 开始恢复落盘的评分记录
     */
    public synchronized void scheduleRestore() {
        // The check and the set both happen under the lock, so concurrent callers submit only one
        // restore task.
        if (!restoring) {
            restoring = true;
            ThreadPoolHelper.submitTask(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                restoreScores();
                            } catch (Throwable t) {
                                ALog.e(TAG, "restoreScore fail. ", null, t);
                            }
                        }
                    }
            );
        }
    }

    /**
     * 从本地文件将评分记录恢复过来
     */
    public final synchronized boolean loadScores() {
        File file = getScoreFile(SCORE_FILE_NAME);
        Map<Integer, LinkedList<ScoreRecord>> restolreScoresMap = null;
        FileInputStream fis = null;

        try {
            // A missing file returns false, leaving the in-memory scores untouched.
            if (!file.exists()) {
                ALog.warn(TAG, "file not exist.", null, "file", file.getName());
                return false;
            }

            long startTime = System.currentTimeMillis();

            fis = new FileInputStream(file);

            ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(fis));
            // Any read or cast failure, including a class version mismatch, lands in the catch
            // below and deletes the file so it is not retried.
            restolreScoresMap = (Map<Integer, LinkedList<ScoreRecord>>) ois.readObject();
            ois.close();

            long cost = System.currentTimeMillis() - startTime;
            ALog.info(TAG, "评分记录文件读取完成.", null, "file", file.getAbsoluteFile(), "mapCnt", restolreScoresMap.size(), "cost", cost);

        } catch (Throwable t) {
            ALog.warnWithThrowable(TAG, "restore file fail.", null, t);
            // 出错了删除整个文件
            if (file.exists()) {
                file.delete();
            }
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }

        // 我们需要将落盘前和落盘后的评分记录进行合并（而不是简单的覆盖）
        if (restolreScoresMap != null) {
            Iterator<Map.Entry<Integer, LinkedList<ScoreRecord>>> it = restolreScoresMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, LinkedList<ScoreRecord>> entry = it.next();
                Integer key = entry.getKey();
                LinkedList<SessionRaceManager.ScoreRecord> history = entry.getValue();
                // A key that is already present keeps its position in the map's insertion order,
                // and its restored records go in front of the newer in-memory ones.
                if (scores.containsKey(key)) {
                    LinkedList<ScoreRecord> currScoreList = scores.get(key);
                    int currScoreCnt = currScoreList.size();
                    // 加入到开头
                    Iterator<ScoreRecord> historyIt = history.descendingIterator();
                    // Restored records are added from last to first, so the restored block keeps its
                    // original order before the current records. The list may exceed MAX_RECORDS
                    // until the next addScoreRecord trims it.
                    while (historyIt.hasNext()) {
                        currScoreList.addFirst(historyIt.next());
                    }

                    ALog.info(TAG, "评分历史纪录和当前记录合并完成.", String.valueOf(key), "currScoresCnt", currScoreCnt, "historyScoresCnt", history.size());
                } else {
                    // A restored key is appended at the end of the insertion order, so the map may
                    // hold more than MAX_RECORDS keys until the next addScoreRecord evicts the
                    // earliest ones.
                    scores.put(key, history);
                    ALog.info(TAG, "评分历史纪录填充完成.", String.valueOf(key), "historyScoresCnt", history.size());
                }
            }
            // The method returns true whenever the file was read, even if it held an empty map.
            return true;
        }
        return false;
    }

    public final void restoreScores() {
        long startTime = System.currentTimeMillis();

        // Deleting an expired file first makes the following loadScores find no file and keep only
        // the in-memory records.
        removeExpiredFile();

        loadScores();

        long cost = System.currentTimeMillis() - startTime;
        ALog.info(TAG, "restoreScore finish.", null, "cost", cost);
    }


}
