/*
 * Wraps a model run through a neural-network runtime. A static loader either copies the model from
 * assets into private storage on a background task, or loads it from a directory through
 * ModelLoadTask. In both cases it builds a net instance and session and hands a LivenessNet to the
 * listener. detect feeds a camera frame into the session's input tensor, reads back the output
 * scores, reports a result type and returns the scores. d() releases the instance, after which
 * detect returns null; both are synchronized, so a release cannot interleave with a detection.
 */
package unnamed;

import android.content.Context;
import android.graphics.Matrix;
import android.os.AsyncTask;

import com.taobao.android.alinnkit.alinn.AliNNImageProcess;
import com.taobao.android.alinnkit.alinn.AliNNNetInstance;
import com.taobao.android.alinnkit.intf.AliNNKitNetFactory;
import com.taobao.android.alinnkit.intf.NetPreparedListener;
import com.taobao.android.alinnkit.net.AliNNKitBaseNet;

import java.io.File;
import java.io.IOException;

/**
 * 活体检测网络对象封装类。
 */
public class LivenessNet extends AliNNKitBaseNet {

    /**
     * Asset-relative path; the part after the first '/' names the model file both in private
     * storage and inside the directory ModelLoadTask provides.
     */
    private static final String MODEL_PATH = "lv/lv_00003_1";
    // 模型名称
    private static final String MODEL_NAME = "Liveness";

    /**
     * Edge length of the centred region that the translation in detect is computed against.
     */
    private static final int
        INPUT_WIDTH = 144/*模型输入图片的宽*/,
        INPUT_HEIGHT = 144/*模型输入图像的高*/;

    /**
     * These handles are null again after d(); inputTensor is fetched lazily on the first detect.
     */
    private AliNNNetInstance.d session;
    private AliNNNetInstance instance;
    private AliNNNetInstance.d.a inputTensor;

    private LivenessNet(AliNNNetInstance instance, AliNNNetInstance.d session) {
        this.instance = instance;
        this.session = session;
    }

    /**
     * 加载和初始化模型文件，请在创建网络实例前调用。<br/>
     * 本接口会将模型文件拷贝到私有存储，然后再执行初始化操作。
     *
     * @param context  Application Context
     * @param listener 模型加载成功后会回调这个接口
     * @throws IllegalArgumentException 参数不能为空
     * @see #loadModelCached(Context, NetPreparedListener, boolean, String)
     */
    public static void loadModel(Context context, NetPreparedListener<LivenessNet> listener, String license)
        throws IllegalArgumentException {
        // License is not checked here and goes unchanged to the task as its second parameter.
        if (context == null || listener == null) {
            throw new IllegalArgumentException("parameter cannot be null");
        }

        // When the check on the listener is true, no task starts and this method makes no
        // callback. Otherwise the asset path and license are passed in that order, matching
        // params[0] and params[1] in InitTask.
        if (a(listener)) {
            return;
        }
        // 将模型文件拷贝到内部存储后，在后台进行初始化操作
        new InitTask(context, listener).execute(MODEL_PATH, license);
    }

    /**
     * 加载和初始化模型，请在创建网络实例前调用。<br/>
     * force 为 false 时直接调用 {@link #loadModel(Context, NetPreparedListener, String)}，
     * 否则通过 ModelLoadTask 从其提供的模型目录初始化网络。
     *
     * @param context  Application Context
     * @param listener 模型加载成功后会回调这个接口
     * @throws IllegalArgumentException 缺少必要参数
     * @see #loadModel(Context, NetPreparedListener, String)
     */
    public static void loadModelCached(Context context, NetPreparedListener<LivenessNet> listener,
        boolean force, String license)
        throws IllegalArgumentException {
        // With force false every check is done by loadModel, so null arguments still throw, from
        // there.
        if (!force) {
            loadModel(context, listener, license);
            return;
        }
        if (context == null || listener == null) {
            throw new IllegalArgumentException("parameter cannot be null");
        }

        if (a(listener)) {
            return;
        }

        // 获取应用的全局 Application Context
        ModelLoadTask<LivenessNet> loadTask = new ModelLoadTask<>(context.getApplicationContext(), listener,
            new AliNNKitNetFactory<LivenessNet>() {
                @Override
                public LivenessNet newAliNNKitNet(File modelDir) {
                    // Drops the prefix of MODEL_PATH up to and including the first '/', so for
                    // "dir/file" it looks for "file" directly under modelDir. Returning null when
                    // the file is missing or no session is created leaves the task without a net.
                    String modelPath = new File(modelDir, MODEL_PATH.substring(MODEL_PATH.indexOf('/') + 1)).getPath();
                    if (!new File(modelPath).exists()) {
                        return null;
                    }
                    // Uses the context captured from loadModelCached, while the task itself was
                    // given the application context.
                    AliNNNetInstance instance = AliNNNetInstance.h(context, modelPath, license);
                    AliNNNetInstance.d session = instance.j(null);
                    if (session == null) {
                        return null;
                    }
                    return new LivenessNet(instance, session);
                }
            });

        // Only the model name goes to the task; the model path comes from the factory above.
        loadTask.execute(MODEL_NAME);

    }

    /**
     * 释放网络资源，下次再使用需要重新进行加载过程。
     */
    @Override
    public synchronized void d() {
        // Releases once and nulls every handle, so repeated calls do nothing and detect returns
        // null until a new net is loaded.
        if (instance != null) {
            instance.d();
            instance = null;
            session = null;
            inputTensor = null;
        }
    }

    /**
     * 对 NV21 图像做活体检测推理，返回模型输出；网络未就绪时返回 null。
     */
    public synchronized float[] detect(byte[] imgData, int width, int height) {
        if (instance == null || session == null) {
            return null;
        } else {
            // Fetched once per loaded session and reused for later frames; d() clears it.
            if (inputTensor == null) {
                inputTensor = session.b(null);
            }
            // image预处理
            AliNNImageProcess.a config = new AliNNImageProcess.a();
            config.a = new float[] {127.5f, 127.5f, 127.5f};// 注意这个减均值归一化的顺序和数字，因为各模型都有特殊性！
            config.b = new float[] {0.0078125f, 0.0078125f, 0.0078125f};
            config.c = AliNNImageProcess.Format.YUV_NV21;
            config.d = AliNNImageProcess.Format.BGR;

            // 裁剪roi
            Matrix m = new Matrix();
            // Offsets are integer halves of the size difference: a 640x480 frame gives a
            // translation of (248, 168), and frames narrower or shorter than 144 give negative
            // offsets.
            m.postTranslate((width - INPUT_WIDTH) / 2, (height - INPUT_HEIGHT) / 2);
            AliNNImageProcess.b(imgData, width, height, inputTensor, config, m);

            DetectionReporter.ReportBuilder builder = new DetectionReporter.ReportBuilder();

            // inference:
            session.g();

            float[] scores = session.c(null).e();
            String type;
            float p;
            float n;
            // Passes only when there are at least three scores and the first three sum to 1 within
            // 1e-6, e.g. 0.1, 0.2, 0.7. A null or shorter array, or a sum off by more, takes the
            // second branch, which swaps the two values and changes the type.
            if (scores != null && scores.length >= 3 && Math.abs(scores[0] + scores[1] + scores[2] - 1f) <= 1e-06) {
                type = "0";
                p = 1.f;
                n = -998.999f;
            } else {
                type = "10001";
                p = -998.999f;
                n = 1.f;
            }
            // A report is made on every detection whichever branch ran, and the scores are
            // returned unchanged even when they failed the check.
            builder.report(MODEL_NAME, b, c, type, p, n, false);

            return scores;
        }
    }

    /**
     * Copies and loads on AsyncTask's background thread, then delivers the outcome in
     * onPostExecute on the main thread.
     */
    private static class InitTask extends AsyncTask<String, Integer, ModelLoadTask.LoadResult<LivenessNet>> {

        private final NetPreparedListener<LivenessNet> listener;
        private final Context context;

        InitTask(Context context, NetPreparedListener<LivenessNet> listener) {
            this.listener = listener;
            this.context = context;
        }

        @Override
        protected ModelLoadTask.LoadResult<LivenessNet> doInBackground(String... params) {
            String srcModelPath = params[0];
            String disPath = params[1];

            // The substring keeps the leading '/', so an asset "dir/file" is copied to the files
            // directory path followed by "/file".
            String dstModelPath = context.getFilesDir() + srcModelPath.substring(srcModelPath.indexOf('/'));

            ModelLoadTask.LoadResult<LivenessNet> result = new ModelLoadTask.LoadResult<>();

            try {
                // Progress steps 0, 10 and 100 mark the start, the finished copy and the ready
                // session; this class does not override onProgressUpdate, so it does nothing with
                // them.
                publishProgress(0);
                FileUtil2.copyAsset(context, srcModelPath, dstModelPath);
                publishProgress(10);
                // 初始化网络实例
                AliNNNetInstance instance = AliNNNetInstance.h(context, dstModelPath, disPath);
                // A null instance or session returns a result with both net and error null, so the
                // listener's onFailed receives null. Only IOException is caught; other exceptions
                // escape doInBackground.
                if (instance == null) {
                    return result;
                }
                AliNNNetInstance.d session = instance.j(null);
                if (session == null) {
                    return result;
                }
                publishProgress(100);
                result.net = new LivenessNet(instance, session);
            } catch (IOException e) {
                result.error = e;
            }

            Logger2.e("AliNNJava", "init net model result=%s, error=%s", result.net, result.error);

            return result;
        }

        @Override
        protected void onPostExecute(ModelLoadTask.LoadResult<LivenessNet> result) {
            // Success is decided by the net alone; any error is ignored when a net exists.
            if (result.net != null) {
                listener.onSucceeded(result.net);
            } else {
                listener.onFailed(result.error);
            }
        }
    }
}
