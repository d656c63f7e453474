/*
 * Provides a debug-only screen that renders a fixed Markdown sample into a TextView, so that
 * quotes, lists, tables and tip cards can be checked by eye. Callers open it through start.
 * onCreate inflates the layout and closes the screen unless the runtime context reports debug
 * mode. Clicking the start button calls renderMarkdown, which prepares the TextView for links,
 * passes it the sample with default spacing, and then hides the button.
 */
package com.galnetra.android.markdown.debug

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galnetra.android.app.R
import com.alibaba.android.sourcingbase.SourcingBase
import unnamed.MarkdownRenderer
import unnamed.MarkdownSpacing

class MarkdownDebugActivity : AppCompatActivity() {

    companion object {
        /**
         * JvmStatic exposes this as a static method, so Java callers can write
         * MarkdownDebugActivity.start(activity); the explicit Intent targets this class.
         */
        @JvmStatic
        fun start(source: Activity) {
            source.startActivity(Intent(source, MarkdownDebugActivity::class.java))
        }
    }

    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_markdown_debug)

        // 只有在 debug 环境下，才能进行 md 的渲染
        val runtimeContext = SourcingBase.getInstance().runtimeContext
        if (!runtimeContext.isDebug) {
            // finish only schedules the close, so the return is needed to stop onCreate before the
            // click listener is installed.
            finish()
            return
        }

        findViewById<Button>(R.id.btn_start).setOnClickListener { view ->
            renderMarkdown()
            // Hiding the clicked button after rendering means the sample cannot be rendered a
            // second time on this screen instance.
            view.visibility = View.GONE
        }
    }

    private fun renderMarkdown() {
        val textView = findViewById<TextView>(R.id.textView)
        // LinkMovementMethod lets taps on link spans in the rendered text, such as the sample's
        // example.com links, be handled as clicks instead of being ignored.
        textView.movementMethod = LinkMovementMethod()
        // Zero is a fully transparent ARGB color, so a tapped link shows no highlight background.
        textView.highlightColor = 0
        // The spacing passed here is a new MarkdownSpacing built with its default constructor
        // values.
        MarkdownRenderer.setMarkdownWithSpacing(textView, markdownStr, spacingConfig = MarkdownSpacing())
    }

    /**
     * The property is initialized at construction, so it is ready before any click. trimIndent
     * drops the blank first and last lines and removes the common eight-space indent. A
     * continuation line indented ten spaces therefore keeps two spaces and stays nested under its
     * list item. Case 11 lists inputs that its heading says should not become tip cards, ending
     * with an unterminated "[!TI" marker.
     */
    private val markdownStr = """
        已为您整理好询盘草案与谈单方案，请确认：询盘目标：

        - [Black Velvet Skirt for Women, Autumn and Winter High-Waisted Slit Hip-Hugging Skirt, Retro Slimming Design, Mid-Length Fishtail Skirt — 示例服饰店](https://detail.1688.com/offer/1045453851226.html)&#x20;

        询盘内容：

        > 您好，我们正在采购秋冬款高腰开叉包臀黑色丝绒半身裙/鱼尾裙，首批计划采购 10-50 件，收货地为浙江省。 请问该款目前是否有现货？首批采购的阶梯报价分别是多少？发往浙江省的运费与发货时效如何？ 另外，支持拿样确认面料与做工吗？期待您的回复与报价，谢谢。

        自动谈单设置：

        - 停止谈单时机: 手动停止（默认）

        采购需求清单：

        - 品类：秋冬款黑色金丝绒高腰开叉包臀中长款半身裙/鱼尾裙
        - 采购数量：10-50 件（小批量现货/测款）
        - 收货地址：浙江省
        - 核心关切：现货库存、阶梯报价、发货时效、样品支持

        补充细节（选填）： 以下信息不影响立即发起询盘，提供后可让供应商报价更精准：尺码配比（如S/M/L/XL分布）、面料克重与材质细节、包装要求及预算范围。您可以补充这些细节，或直接确认发送。

        > [!TIP] **AI 自动谈单已默认开启**
        >
        > - **加速获取精准报价** — 第一时间捕获供应商回复，紧跟追问起订量、梯度单价与交期。
        > - **多轮谈判闭环** — 统一对齐发货时效、样品规则及售后政策，省去繁琐来回拉扯。
        > - **全程自动推进** — 您无需时刻盯盘，关键节点或确认最终条款时会向您同步汇报。
        >
        > AI auto-chat runs fully automatically in the cloud and continues communicating with suppliers even after the buyer's computer is off. It currently supports only higher-tier models and therefore is not included in the free plan. AI auto-chat consumes credits according to actual communication rounds and can be turned off anytime.

        确认并发起询盘修改询盘内容补充尺码与包装要求

        ## 1. 引用直接以列表开头

        > - **现货**：这是一条足够长的说明，用于检查窄屏自动折行时，续行与正文左侧对齐，而且只在第一行显示圆点。
        > - **预售**：第二项应有自己的圆点。

        这行应回到引用外。

        ## 2. 引用中的有序列表从 3 开始

        > 样品确认流程
        >
        > 3. 确认面料。
        > 4. 核对交期。
        >
        > 这段在引用内，但没有序号。

        ## 3. 列表项直接以引用开头

        - > **供应商回复**：样品明天寄出。
          >
          > 这是同一引用里的第二段。
        - 普通列表项，应与上一项圆点对齐。

        ## 4. 列表内引用再嵌子列表

        - 父项：打样要求

          > 待确认
          >
          > - 空心圆子项：颜色
          > - 空心圆子项：[查看面料说明](https://example.com/fabric)

          回到父项的第二段，这里不应新增圆点或竖线。
        - 下一个一级列表项。

        ## 5. 两层引用及标题

        > ### 外层说明
        >
        > > **内层说明**：这一段应有两条竖线。
        >
        > 回到外层，这里只剩一条竖线。

        ## 6. 引用和列表中的表格

        > 报价明细
        >
        > | 项目 | 说明 |
        > | --- | --- |
        > | 面料 | **丝绒** |
        > | 交期 | 三天 |
        >
        > 表格结束，这里仍在引用内。

        - 尺码明细

          | 尺码 | 库存 |
          | --- | --- |
          | M | 十件 |

          表格后的说明，仍是同一个列表项。

        顶层表格对照，应以网格展示。

        | 项目 | 说明 |
        | --- | --- |
        | 交期 | 三天 |

        ## 7. 标记独占一行，正文正常折行

        > [!tip]
        > 样品出库前，请先[确认面料](https://example.com/fabric)。这段文字在窄屏会自动换行，背景应覆盖每一行，只有一行绿色 TIP 标题。

        这句在卡片外。

        ## 8. 列表里的提示卡

        - 确认报价

          > [!TIP] 这句普通文字和标记同行，应完整保留。
          >
          > 1. 明确起订量。
          > 2. 核对交期。

          这句回到父列表项，在卡片外。
        - 下一个一级列表项。

        ## 9. 普通引用内的提示卡

        > 外层是普通引用。
        >
        > > [!TIP] **内层才是提示卡。**
        > >
        > > - 检查内层圆点。
        >
        > 回到外层，只剩普通引用的竖线。

        ## 10. 两张独立的卡片，第一张只有标题

        > [!TIP]

        > [!TIP] 第二张有正文，不应和第一张连成一张。

        ## 11. 以下都不应生成提示卡

        [!TIP] 在普通正文开头。

        > 普通引用，段落中间出现 [!TIP]。

        > `[!TIP]` 是行内代码。

        > [!NOTE] 其他协议仍按普通引用显示。

        > [!TI
    """.trimIndent()
}
