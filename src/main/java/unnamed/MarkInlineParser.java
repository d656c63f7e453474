/*
 * Parses inline <mark>…</mark> spans for commonmark into HighlightNode values. tryParse uses
 * matchLiteral to consume the opening tag, then collects characters one at a time until
 * matchLiteral consumes the closing tag. It returns the node with the scanner position just after
 * that tag.
 */
package unnamed;

import org.commonmark.parser.beta.InlineContentParser;
import org.commonmark.parser.beta.InlineParserState;
import org.commonmark.parser.beta.ParsedInline;
import org.commonmark.parser.beta.Position;
import org.commonmark.parser.beta.Scanner;

/**
 * 示例：
 * Markdown: 这是一段普通文本，<mark>这里是重点高亮内容</mark>，后续普通文本...
 * 输出效果：“这里是重点高亮内容”会被解析为高亮节点。
 */
public class MarkInlineParser implements InlineContentParser {
    // 自定义标签（可根据实际需求更改）
    public static final String OPEN_TAG = "<mark>";
    public static final String CLOSE_TAG = "</mark>";

    /**
     * 尝试从当前 Scanner 的位置匹配某个字面字符串
     */
    public final boolean matchLiteral(Scanner scanner, String literal) {
        // Saved so that a partial match can be undone; on success the scanner is left just past
        // the literal.
        Position start = scanner.position();
        for (int i = 0; i < literal.length(); i++) {
            // 若已读完或字符不匹配，回滚到起始位置并返回 false
            if (!scanner.hasNext() || (scanner.peek() != literal.charAt(i))) {
                scanner.setPosition(start);
                return false;
            }
            scanner.next();
        }
        return true;
    }

    @Override
    public ParsedInline tryParse(InlineParserState inlineParserState) {
        Scanner scanner = inlineParserState.scanner();
        // 尝试匹配开标签 "<mark>"
        if (matchLiteral(scanner, OPEN_TAG)) {
            StringBuilder content = new StringBuilder();
            // 匹配到开标签后，循环读取字符，直到遇到闭标签
            while (scanner.hasNext()) {
                // 如果匹配到闭标签则返回结果
                if (matchLiteral(scanner, CLOSE_TAG)) {
                    // 得到闭标签前的高亮内容
                    String highlightContent = content.toString();
                    // 构造自定义高亮节点并返回
                    return ParsedInline.of(new HighlightNode(highlightContent), scanner.position());
                }
                // 否则累积当前字符
                content.append(scanner.peek());
                scanner.next();
            }
        }
        // 未匹配到完整标签时返回 none
        return ParsedInline.none();
    }
}
