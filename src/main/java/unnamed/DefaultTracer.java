/*
 * Implements Tracer by handing span activation to a ScopeManager, context propagation to codecs
 * looked up by Format, and span creation to the inner SpanBuilderImpl. The constructor fills the
 * codec map once. After that, extract and inject throw UnsupportedFormatException for any format
 * not registered there. A builder reads the tracer's scope manager only when start is called, so a
 * span with no explicit reference becomes a child of whatever span is active at that moment. The
 * logger stays unset until registerLogger is called, and logger() falls back to a NoopLogger.
 */
package unnamed;

import com.taobao.opentracing.api.Logger;
import com.taobao.opentracing.api.Scope;
import com.taobao.opentracing.api.ScopeManager;
import com.taobao.opentracing.api.Span;
import com.taobao.opentracing.api.SpanContext;
import com.taobao.opentracing.api.Tracer;
import com.taobao.opentracing.api.propagation.Format;
import com.taobao.opentracing.api.tag.Tag;
import com.taobao.opentracing.impl.exception.UnsupportedFormatException;
import com.taobao.opentracing.impl.propagation.Codec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DefaultTracer 是Tracer的一个实现， 对报文的处理包括：
 * （1）用ScopeManager 管理Scope
 * （2）具体扩散的任务交给codecs来处理
 * （3）Span的创建交给了SpanBuilderImpl来处理
 */
public class DefaultTracer implements Tracer {
    public ScopeManager scopeManager = null;
    /**
     * Keyed by Format and filled in the constructor. extract and inject read it and cast the value
     * to the codec type for the caller's carrier.
     */
    public Map<Format<?>, Codec<?>> codecs = new HashMap<Format<?>, Codec<?>>();
    public Logger logger;

    /**
     * 构造并初始化 ScopeManager，codecs
     */
    public DefaultTracer() {
        // Delegates to the other constructor, so the codecs are registered here as well.
        this(new ThreadLocalScopeManager());
    }


    public DefaultTracer(ScopeManager scopeManager) {
        // The two TextMapCodec entries differ only in the boolean given to the constructor. A
        // later put with the same Format key would replace the earlier codec.
        codecs.put(Format.a.b, new TextMapCodec(false));
        codecs.put(Format.a.e, new TextMapCodec(true));
        codecs.put(Format.a.f, new TraceContextCodec());
        this.scopeManager = scopeManager;
    }

    @Override
    public Span activeSpan() {
        return this.scopeManager.activeSpan();
    }

    /**
     * 激活指定的Span，并返回对应的Scope
     * @param span the Span that should be made active from now on.
     */
    @Override
    public Scope activateSpan(Span span) {
        return this.scopeManager.activate(span);
    }

    @Override
    public SpanBuilderImpl buildSpan(String operationName) {
        return new SpanBuilderImpl(operationName);
    }

    /**
     * 把报文信息解析成上下文信息SpanContext
     */
    @Override
    public <C> SpanContext extract(Format<C> format, C carrier) {
        // An unregistered format yields null here, which leads to the exception below.
        Codec<C> codec = (Codec<C>) codecs.get(format);
        if (codec == null) {
            throw new UnsupportedFormatException(format);
        }
        return codec.extract(carrier);
    }

    /**
     * 把指定的SpanContext对象封装成格式为format的对象并赋值给carrier.
     */
    @Override
    public <C> void inject(SpanContext ctx, Format<C> format, C carrier) {
        Codec<C> codec = (Codec<C>) codecs.get(format);
        if (codec == null) {
            throw new UnsupportedFormatException(format);
        }
        // The context must be a ResourceOwner; otherwise the cast throws ClassCastException before
        // the codec runs.
        codec.inject((ResourceOwner) ctx, carrier);
    }

    /**
     * 获取日志打印器，未注册时使用默认实现
     */
    @Override
    public Logger logger() {
        // Created on the first call, so a tracer with no registered logger still returns a usable
        // logger, and later calls return that same instance.
        if(logger == null){
            logger = new NoopLogger();
        }
        return logger;
    }

    /**
     * 注册日志打印器logger，为null时忽略
     */
    @Override
    public void registerLogger(Logger logger) {
        // A null argument leaves the current logger in place, or the NoopLogger fallback if none
        // is set.
        if(logger == null){
            return;
        }
        this.logger = logger;
    }

    @Override
    public ScopeManager scopeManager() {
        return this.scopeManager;
    }

    /**
     * 内部类SpanBuilderImpl
     * <p>
     * 负责Span的创建，包括以下步骤（1）一般创建部分（2）ChildOf
     *
     */
    public class SpanBuilderImpl implements SpanBuilder {
        public String operationName;
        /**
         * Starts as the shared immutable empty list and is replaced rather than mutated until it
         * holds more than one entry.
         */
        public List<ResourceKey> references = Collections.emptyList();
        public final Map<String, Object> tags = new HashMap<String, Object>();
        public boolean ignoreActiveSpan = false;
        /**
         * Zero or negative means unset, and start then fills in the current timestamp.
         */
        public long startTimestamp;

        public SpanBuilderImpl(String operationName) {
            this.operationName = operationName;
        }

        public List<ResourceKey> getReferences() {
            return references;
        }


        public SpanBuilder addReference(String refType, SpanContext referencedContext) {
            // The field is public, so outside code could set it to null; in that case new
            // references are dropped.
            if (references == null) {
                return this;
            }
            ResourceOwner context = (ResourceOwner) referencedContext;
            // Only child_of and follows_from are kept. Any other type, including null, returns the
            // builder unchanged.
            if (!"child_of".equals(refType) && !"follows_from".equals(refType)) {
                return this;
            }

            // The list grows from empty to a singleton to a mutable ArrayList. The first add gives
            // size 1. The second add copies the singleton into an ArrayList and appends, giving
            // size 2. A third add appends directly because the size is no longer 1. Without the
            // copy, add would throw on the immutable singleton.
            if (references.isEmpty()) {
                references = Collections.singletonList(new ResourceKey(context, refType));
            } else {
                if (references.size() == 1) {
                    references = new ArrayList<ResourceKey>(references);
                }
                references.add(new ResourceKey(context, refType));
            }
            return this;
        }

        public SpanBuilder asChildOf(SpanContext spanContext) {
            return addReference("child_of", spanContext);
        }

        public long getStartTimestamp() {
            return startTimestamp;
        }

        public Map<String, Object> getTags() {
            return tags;
        }

        public boolean isIgnoreActiveSpan() {
            return ignoreActiveSpan;
        }

        /**
        * 不需要Active Span，
         */
        public SpanBuilder ignoreActiveSpan() {
            ignoreActiveSpan = true;
            return this;
        }

        /**
         * 真正创建Span对象的地方
         */
        public Span start() {
            // A value set through withStartTimestamp is kept only if it is positive.
            if (startTimestamp <= 0L) {
                startTimestamp = SpanImpl.currentTimestamp();
            }

            // Implicit parenting happens only when no reference was added and ignoreActiveSpan was
            // not called. For example, a builder given asChildOf(x) keeps x as its only parent
            // even when another span is active.
            if (references.isEmpty() && !ignoreActiveSpan) {
                Span parent = DefaultTracer.this.scopeManager.activeSpan();
                if (parent != null) {
                    asChildOf(parent);
                }
            }
            // The builder passes its own tags map and references list objects, with no copy made
            // here.
            SpanImpl span = new SpanImpl(DefaultTracer.this, operationName, startTimestamp, tags, references);
            return span;
        }

        public SpanBuilder withStartTimestamp(long microseconds) {
            this.startTimestamp = microseconds;
            return this;
        }

        /**
         * 增加Tag(String)
         */
        public SpanBuilder withTag(String key, String value) {
            tags.put(key, value);
            return this;
        }

        /**
         * 获得Span的上下文信息，建立“child_of”关系
         */
        public SpanBuilder asChildOf(Span parent) {
            // A null parent passes a null context on to addReference, which still records a
            // child_of reference.
            return addReference("child_of", parent != null ? parent.context() : null);
        }

        public SpanBuilder withTag(String key, boolean value) {
            tags.put(key, value);
            return this;
        }

        public SpanBuilder withTag(String key, Number value) {
            tags.put(key, value);
            return this;
        }

        public <T> SpanBuilder withTag(Tag<T> tag, T value) {
            // Calls with a null Tag or a null key are dropped. The String-key overloads put
            // whatever key they are given, and HashMap accepts null.
            if (tag == null || tag.getKey() == null) {
                return this;
            }
            tags.put(tag.getKey(), value);
            return this;
        }
    }

}
