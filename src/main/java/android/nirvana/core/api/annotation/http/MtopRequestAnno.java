/*
 * Describes a request on a type or method: api name and version, login and wua flags, HTTP method,
 * retry and timeout values, which extra params to add, page info and one domain per environment.
 * It is kept at runtime so it can be read by reflection.
 */
package android.nirvana.core.api.annotation.http;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface MtopRequestAnno {

    // apiName and apiVersion are required; every other element has a default.
    String apiName();

    String apiVersion();

    boolean needLogin() default false;

    boolean useWua() default false;

    // String values for method(); the default is POST.
    interface RequestMethod {
        String POST = "POST";
        String GET = "GET";
        String HEAD = "HEAD";
        String PATCH = "PATCH";
    }

    //请求方式默认为Post
    String method() default RequestMethod.POST;

    //重试次数
    int retryTime() default -1;

    //Socket超时时间，单位毫秒
    int socketTimeoutMilliSecond() default -1;

    //建立链接超时时间，单位毫秒
    int connectionTimeoutMilliSecond() default -1;

    /**
     * 是否需要在params中补充默认参数
     */
    boolean enableDefaultParams() default false;

    @Deprecated
    boolean appendDefaultParams() default false;

    /**
     * 是否需要在params中补充[width]参数。
     */
    boolean enableDisplayWidthParam() default false;


    /**
     * 是否需要在params中补充[height]参数。
     */
    boolean enableDisplayHeightParam() default false;

    //页面名称
    String pageName() default "";

    //页面URL
    String pageUrl() default "";

    // dailyDomain 和 preDomain 和 onlineDomain 分别表示日常，预发，线上环境的domain
    String dailyDomain() default "";

    String preDomain() default "";

    String onlineDomain() default "";
}
