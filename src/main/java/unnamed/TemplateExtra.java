package unnamed;

/**
 * Extra data that travels with a DinamicX template in a TemplateBundle. Nothing in the app reads
 * any of it yet, so it carries no fields.
 */
public class TemplateExtra {
}
