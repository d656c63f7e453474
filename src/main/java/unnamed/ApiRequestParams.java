package unnamed;

/**
 * The parameters of a request made through a WindVane API adapter (IApiAdapter), which formats
 * them into a URL and body.
 */
public class ApiRequestParams {
}
