/*
 * Base type for a named resource record that carries its url and version string as public fields.
 */
package unnamed;

public abstract class BaseResource {

    // 资源名
    public String name;

    // 资源对应的url
    public String url;

    // 资源版本号
    public String version;
}
