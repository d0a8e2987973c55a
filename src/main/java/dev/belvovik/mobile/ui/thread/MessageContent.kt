/*
 * Turns raw chat text into a list of MessageBlock values and draws each one. parseMessageBlocks
 * cuts out fenced code first. appendTextBlocks lifts images and file links out of the prose
 * between fences. appendLineAwareParagraphs and buildInlineAnnotatedString then turn the rest into
 * styled paragraphs whose links carry a "URL" string annotation. When drawn, LinkText maps a short
 * tap to that annotation through its latest text layout and passes the URL to UriOpener, while
 * image taps write the shared viewerImage state that shows the viewer dialog.
 */
package dev.belvovik.mobile.ui.thread

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FolderZip
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.VideoFile
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * Tag for the link annotations that appendLink writes; awaitLinkTap reads the literal "URL", so
 * the two strings must stay equal.
 */
private const val URL_TAG: String = "URL"

/**
 * Extensions are lower-case and have no dot; extensionOf lower-cases before lookup, so "PNG"
 * matches. The five sets share no entry, so the order in which classifyExtension checks them
 * changes no result.
 */
private val IMAGE_EXTENSIONS: Set<String> = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp", "heic", "heif")

private val VIDEO_EXTENSIONS: Set<String> = setOf("mp4", "mov", "webm", "mkv", "avi", "m4v")

private val AUDIO_EXTENSIONS: Set<String> = setOf("mp3", "wav", "ogg", "m4a", "aac", "flac")

private val ARCHIVE_EXTENSIONS: Set<String> = setOf("zip", "tar", "gz", "tgz", "7z")

private val DOCUMENT_EXTENSIONS: Set<String> = setOf(
    "pdf", "doc", "docx", "txt", "md", "csv", "json", "xml", "xlsx", "pptx", "apk",
)

/** A fenced code block: group 1 is the language after the opening fence, group 2 the code. */
private val FENCE_REGEX: Regex = Regex("```([^\\n`]*)\\n([\\s\\S]*?)```")

/** One top-level pass splits prose into render blocks: standard image markdown
 * `![alt](url)`, inline links `[label](url)`, or a bare URL. Other inline
 * formatting in the remaining text is handled by [buildInlineAnnotatedString]. */
private val MEDIA_REGEX: Regex = Regex(
    "!\\[([^\\]]*)]\\((\\S+?)\\)" +
        "|\\[([^\\]]+)]\\((https?://[^\\s)]+)\\)" +
        "|(https?://[^\\s<>\"'`\\])]+)",
)

/** Inline markdown, one group each: link label (1) and url (2), bare url (3), code (4), bold (5),
 * italic (6), strikethrough (7). */
private val INLINE_REGEX: Regex = Regex(
    "\\[([^\\]]+)]\\((https?://[^\\s)]+)\\)" +
        "|(https?://[^\\s<>\"'`\\])]+)" +
        "|`([^`\\n]+)`" +
        "|\\*\\*([^*\\n]+)\\*\\*" +
        "|\\*([^*\\s][^*\\n]*)\\*" +
        "|~~([^~\\n]+)~~",
)

/** A markdown heading line; group 1 is its title without the hashes. */
private val HEADING_REGEX: Regex = Regex("#{1,6}\\s+(.*?)(?:\\s+#+)?")

/** A list item line: group 1 is its indent and marker (`-`, `*`, `+`, `•` or `1.`), group 2 its text. */
private val LIST_ITEM_REGEX: Regex = Regex("(\\s*(?:[-*+•]|\\d+[.)]))\\s+(.*)")

/**
 * Renders chat text as blocks: paragraphs with inline links, code blocks,
 * inline images and file cards. Tapping an image opens it in
 * [ImageViewerDialog]; tapping a link or a file card opens its URL through
 * the URI handler.
 */
@Composable
fun MessageContent(
    text: String,
    contentColor: Color,
    modifier: Modifier = Modifier,
) {
    // The link colour is stored inside the parsed AnnotatedString spans, which is why it is a
    // remember key below; a theme change reparses the text.
    val linkColor: Color = MaterialTheme.colorScheme.secondary
    // Code boxes use the content colour at 12% alpha, so their tint follows the bubble's text
    // colour.
    val codeBackground: Color = contentColor.copy(alpha = 0.12f)
    // Parsing runs only when the text or the link colour changes, not on every recomposition.
    val blocks: List<MessageBlock> = remember(text, linkColor) {
        parseMessageBlocks(text, linkColor)
    }
    val uriHandler: UriHandler = LocalUriHandler.current
    val headingStyle: TextStyle =
        MaterialTheme.typography.titleSmall.copy(color = contentColor, fontWeight = FontWeight.Bold)
    val bodyStyle: TextStyle = MaterialTheme.typography.bodyLarge.copy(color = contentColor)
    // (url, label) of the image opened full screen, or null when the viewer is closed.
    val viewerImage: MutableState<Pair<String, String>?> = remember { mutableStateOf(null) }
    // Selection wraps all blocks so text can be selected across paragraphs; LinkText still
    // receives taps because awaitLinkTap accepts downs that are already consumed.
    SelectionContainer {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A paragraph takes heading or body style from its flag; each image and attachment
            // gets a handler object bound to its own block.
            blocks.forEach { block ->
                when (block) {
                    is MessageBlock.Paragraph ->
                        LinkText(
                            text = block.text,
                            style = if (block.heading) headingStyle else bodyStyle,
                            onLink = UriOpener(this@Column, uriHandler),
                        )

                    is MessageBlock.Code ->
                        CodeBlock(
                            code = block.code,
                            contentColor = contentColor,
                            background = codeBackground,
                        )

                    is MessageBlock.Image ->
                        MessageImage(
                            url = block.url,
                            alt = block.alt,
                            onClick = ImageViewerAction(block, viewerImage),
                        )

                    is MessageBlock.Attachment ->
                        AttachmentCard(
                            attachment = block,
                            contentColor = contentColor,
                            onClick = AttachmentOpener(this@Column, uriHandler, block),
                        )
                }
            }
        }
    }
    // The dialog is composed outside the selection container and only while viewerImage holds a
    // pair; dismissing it writes null, which removes it on the next recomposition.
    viewerImage.value?.let { (url, alt) ->
        ImageViewerDialog(
            url = url,
            title = alt,
            onDismiss = { viewerImage.value = null },
        )
    }
}

/**
 * Draws one paragraph and turns short taps on annotated ranges into onLink calls; the layout state
 * belongs to this paragraph, so offsets come from its own text.
 */
@Composable
private fun LinkText(
    text: AnnotatedString,
    style: TextStyle,
    onLink: (String) -> Unit,
) {
    // Taps are hit-tested against the laid-out text to find the link under the pointer.
    val layout: MutableState<TextLayoutResult?> = remember { mutableStateOf(null) }
    // A new UriOpener arrives on every recomposition, but the gesture coroutine below is keyed
    // only on text; reading the handler through this State lets it call the latest one without
    // restarting.
    val currentOnLink = rememberUpdatedState(onLink)
    // onTextLayout stores each new layout so that a tap position can be turned into a character
    // offset; taps made before the first layout are ignored.
    Text(
        text = text,
        style = style,
        onTextLayout = { layout.value = it },
        modifier = Modifier.pointerInput(text) {
            // pointerInput restarts when text changes, so awaitLinkTap always searches the
            // annotations of the text on screen; awaitEachGesture runs it once per gesture.
            awaitEachGesture { awaitLinkTap(text, layout, currentOnLink) }
        },
    )
}

/**
 * Shows code in monospace inside a rounded, tinted box that fills the width; long lines scroll
 * sideways instead of wrapping.
 */
@Composable
private fun CodeBlock(
    code: String,
    contentColor: Color,
    background: Color,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(background)
            .padding(10.dp),
    ) {
        Text(
            text = code,
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            style = MaterialTheme.typography.bodySmall,
            fontFamily = FontFamily.Monospace,
            color = contentColor,
        )
    }
}

/**
 * Loads the image with chatImageRequest using the current MediaAuth and opens the viewer on click;
 * after a load error it shows a text placeholder instead.
 */
@Composable
private fun MessageImage(
    url: String,
    alt: String,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    val auth: MediaAuth? = LocalMediaAuth.current
    // The error flag is keyed on url and auth, so a new url or new credentials reset it and the
    // image is requested again.
    val failed: MutableState<Boolean> = remember(url, auth) { mutableStateOf(false) }
    if (failed.value) {
        // A failed load shows a placeholder row instead of the image.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(LocalContentColor.current.copy(alpha = 0.1f))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(imageVector = Icons.Filled.Image, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            // A blank alt falls back to the word "Image", which gives "Image couldn't be loaded".
            Text(
                text = (alt.ifBlank { "Image" }) + " couldn't be loaded",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Returning here keeps AsyncImage out of composition, so a failed image is not retried
        // until url or auth change.
        return
    }
    // The request is remembered with the same keys as the error flag. A blank alt gives a null
    // content description, and the image fits within the full width and at most 240dp of height.
    AsyncImage(
        model = remember(url, auth) { chatImageRequest(context, url, auth) },
        contentDescription = alt.ifBlank { null },
        onError = { failed.value = true },
        contentScale = ContentScale.Fit,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 240.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick),
    )
}

/**
 * Draws a tappable card with a kind icon, the file name, a kind label and an open icon; clickable
 * sits before padding, so the padded edge also runs onClick.
 */
@Composable
private fun AttachmentCard(
    attachment: MessageBlock.Attachment,
    contentColor: Color,
    onClick: () -> Unit,
) {
    // Icon and label come from two whens over every MediaKind, so each kind has exactly one icon
    // and one label.
    val kindIcon: ImageVector = when (attachment.kind) {
        MediaKind.IMAGE -> Icons.Filled.Image
        MediaKind.VIDEO -> Icons.Filled.VideoFile
        MediaKind.AUDIO -> Icons.Filled.AudioFile
        MediaKind.ARCHIVE -> Icons.Filled.FolderZip
        MediaKind.DOCUMENT -> Icons.Filled.Description
    }
    val label: String = when (attachment.kind) {
        MediaKind.IMAGE -> "Image"
        MediaKind.VIDEO -> "Video"
        MediaKind.AUDIO -> "Audio"
        MediaKind.ARCHIVE -> "Archive"
        MediaKind.DOCUMENT -> "Document"
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(contentColor.copy(alpha = 0.1f))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(imageVector = kindIcon, contentDescription = null, tint = contentColor)
        Spacer(Modifier.width(10.dp))
        // Weight 1 gives the text column all the width left after the icons, so a long file name
        // is cut to one line with an ellipsis while the open icon stays visible.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = attachment.filename,
                style = MaterialTheme.typography.bodyMedium,
                color = contentColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = label,
                style = MaterialTheme.typography.labelSmall,
                color = contentColor.copy(alpha = 0.7f),
            )
        }
        Spacer(Modifier.width(8.dp))
        Icon(
            imageVector = Icons.Filled.OpenInNew,
            contentDescription = "Open",
            modifier = Modifier.size(18.dp),
            tint = contentColor.copy(alpha = 0.7f),
        )
    }
}

/**
 * Splits [raw] into blocks: fenced code blocks first, then media references
 * in the text between them, with the remaining prose added as paragraphs.
 */
private fun parseMessageBlocks(raw: String, linkColor: Color): List<MessageBlock> {
    val blocks: MutableList<MessageBlock> = mutableListOf()
    var cursor = 0
    // Fences are found left to right without overlap, and an opening fence with no closing one
    // stays in the prose. For "a\n```kt\nx\n```b", the text "a\n" is scanned first, then Code("x",
    // "kt") is added, then "b" follows.
    FENCE_REGEX.findAll(raw).forEach { match: MatchResult ->
        if (match.range.first > cursor) {
            // Only non-empty gaps are scanned, so adjacent fences add no empty paragraphs.
            appendTextBlocks(raw.substring(cursor, match.range.first), blocks, linkColor)
        }
        // Only line breaks are trimmed from the code, so its leading indentation survives; a blank
        // language becomes null.
        blocks += MessageBlock.Code(
            code = match.groupValues[2].trim(*charArrayOf('\n', '\r')),
            language = match.groupValues[1].trim().ifBlank { null },
        )
        // range.last is inclusive, so adding 1 points just past the closing fence.
        cursor = match.range.last + 1
    }
    if (cursor < raw.length) {
        appendTextBlocks(raw.substring(cursor), blocks, linkColor)
    }
    // Blocks stays empty when every gap was blank. The whole text then goes through the line-aware
    // pass, which for blank text also adds nothing, so blank input yields an empty list.
    if (blocks.isEmpty()) {
        // Nothing was produced; fall back to plain paragraphs of the whole text.
        appendLineAwareParagraphs(raw, blocks, linkColor)
    }
    return blocks
}

/** Splits [text] into paragraphs line by line: heading lines become heading
 * paragraphs, list items are reformatted, and line breaks inside a paragraph
 * are kept. */
private fun appendLineAwareParagraphs(text: String, blocks: MutableList<MessageBlock>, linkColor: Color) {
    // Emits the buffered lines as one paragraph with only its outer line breaks trimmed. A blank
    // buffer is skipped, and the buffer is always cleared so the next paragraph starts empty.
    fun flushBuffer(buffer: StringBuilder) {
        val paragraph: String = buffer.toString().trim(*charArrayOf('\n', '\r'))
        if (paragraph.isNotBlank()) {
            blocks += MessageBlock.Paragraph(buildInlineAnnotatedString(paragraph, linkColor))
        }
        buffer.clear()
    }
    val buffer = StringBuilder()
    text.split("\n").forEach { line: String ->
        val heading: MatchResult? = HEADING_REGEX.matchEntire(line.trim())
        // A heading line ends the current paragraph first, so text above a heading never merges
        // into it; "## Title ##" yields "Title", and a heading with a blank title adds nothing.
        if (heading != null) {
            flushBuffer(buffer)
            val title: String = heading.groupValues[1]
            if (title.isNotBlank()) {
                blocks += MessageBlock.Paragraph(buildInlineAnnotatedString(title, linkColor), heading = true)
            }
            return@forEach
        }
        // List items are matched on the untrimmed line so the indent stays; "  -   item" becomes "
        // - item", with a single space after the marker.
        val item: MatchResult? = LIST_ITEM_REGEX.matchEntire(line)
        val renderedLine: String = if (item != null) {
            item.groupValues[1] + " " + item.groupValues[2]
        } else {
            line
        }
        // Lines after the first are joined with '\n', so line breaks inside a paragraph survive
        // into the text.
        if (buffer.isNotEmpty()) buffer.append('\n')
        buffer.append(renderedLine)
    }
    // The final flush emits whatever follows the last heading.
    flushBuffer(buffer)
}

/** Scans fence-free text for media references: `![alt](url)` becomes an image
 * block; `[label](url)` links and bare URLs with a recognized extension (or,
 * for links, pointing at uploads) become image or attachment blocks. Text
 * between them is added as paragraphs. */
private fun appendTextBlocks(text: String, blocks: MutableList<MessageBlock>, linkColor: Color) {
    var cursor = 0
    MEDIA_REGEX.findAll(text).forEach { match: MatchResult ->
        val markdownImage: String? = match.groups[2]?.value
        val linkUrl: String? = match.groups[4]?.value
        val bareUrl: String? = match.groups[5]?.value
        // By default the whole match is consumed; the bare-URL branch shortens this so trailing
        // punctuation stays in the text.
        var consumedUntil: Int = match.range.last + 1
        val block: MessageBlock? = when {
            markdownImage != null -> MessageBlock.Image(
                url = markdownImage,
                alt = match.groups[1]?.value.orEmpty(),
            )

            linkUrl != null -> {
                val label: String = match.groups[3]?.value ?: linkUrl
                val isUpload: Boolean = linkUrl.contains("/api/uploads/")
                val ext: String? = extensionOf(linkUrl) ?: extensionOf(label).takeIf { isUpload }
                val kind: MediaKind? = classifyExtension(ext) ?: MediaKind.DOCUMENT.takeIf { isUpload }
                // A null kind makes the block null, which leaves the link in the text;
                // buildInlineAnnotatedString later draws it as an ordinary link.
                when (kind) {
                    null -> null
                    // Image links use the label as alt text; attachments that are not uploads take
                    // their name from the URL path.
                    MediaKind.IMAGE -> MessageBlock.Image(linkUrl, label)
                    else -> MessageBlock.Attachment(linkUrl, if (isUpload) label else filenameOf(linkUrl, label), kind)
                }
            }

            bareUrl != null -> {
                val trimmed: String = bareUrl.trimEnd(*charArrayOf('.', ',', ';', ':', '!', '?'))
                consumedUntil = match.range.first + trimmed.length
                // A bare URL without a known extension gives null and is left for the inline pass
                // to link.
                when (val kind: MediaKind? = classifyExtension(extensionOf(trimmed))) {
                    null -> null
                    MediaKind.IMAGE -> MessageBlock.Image(trimmed, "")
                    else -> MessageBlock.Attachment(trimmed, filenameOf(trimmed, trimmed), kind)
                }
            }

            else -> null
        }
        // The cursor moves only for matches that became blocks, so the text around a rejected
        // match stays together in one gap paragraph.
        if (block != null) {
            val gap: String = text.substring(cursor, match.range.first)
            // Gaps and the tail lose their outer line breaks before the line-aware pass, and
            // whitespace-only gaps add nothing.
            if (gap.isNotBlank()) appendLineAwareParagraphs(gap.trim(*charArrayOf('\n', '\r')), blocks, linkColor)
            blocks += block
            cursor = consumedUntil
        }
    }
    val tail: String = text.substring(cursor)
    if (tail.isNotBlank()) appendLineAwareParagraphs(tail.trim(*charArrayOf('\n', '\r')), blocks, linkColor)
}

private fun filenameOf(url: String, fallback: String): String {
    val raw = url.substringBefore('?').substringBefore('#').substringAfterLast('/')
    val name = raw.ifBlank { fallback }
    // URLDecoder throws on a malformed escape such as a lone "%", and the undecoded name is then
    // kept; it also turns "+" into a space.
    return runCatching { java.net.URLDecoder.decode(name, "UTF-8") }.getOrDefault(name)
}

private fun extensionOf(url: String): String? {
    val name = url.substringBefore('?').substringBefore('#').substringAfterLast('/')
    if (!name.contains('.')) return null
    val ext = name.substringAfterLast('.').lowercase()
    return ext.takeIf { it.isNotBlank() && it.length <= 5 }
}

/**
 * Maps an extension to its MediaKind by set membership; a null or unlisted extension gives null,
 * which callers treat as not media.
 */
private fun classifyExtension(ext: String?): MediaKind? = when (ext) {
    null -> null
    in IMAGE_EXTENSIONS -> MediaKind.IMAGE
    in VIDEO_EXTENSIONS -> MediaKind.VIDEO
    in AUDIO_EXTENSIONS -> MediaKind.AUDIO
    in ARCHIVE_EXTENSIONS -> MediaKind.ARCHIVE
    in DOCUMENT_EXTENSIONS -> MediaKind.DOCUMENT
    else -> null
}

/** Parses inline markdown but keeps the text verbatim inside code spans. */
private fun buildInlineAnnotatedString(text: String, linkColor: Color): AnnotatedString =
    buildAnnotatedString {
        var cursor = 0
        INLINE_REGEX.findAll(text).forEach { match: MatchResult ->
            append(text.substring(cursor, match.range.first))
            val markdownLabel: String? = match.groups[1]?.value
            val markdownUrl: String? = match.groups[2]?.value
            val bareUrl: String? = match.groups[3]?.value
            val code: String? = match.groups[4]?.value
            val bold: String? = match.groups[5]?.value
            val italic: String? = match.groups[6]?.value
            val strike: String? = match.groups[7]?.value
            when {
                markdownUrl != null ->
                    appendLink(markdownUrl, markdownLabel ?: markdownUrl, linkColor)

                // Characters trimmed off the end of a bare URL stay as plain text.
                bareUrl != null -> {
                    val clean: String = bareUrl.trimEnd(*charArrayOf('.', ',', ';', ':', '!', '?'))
                    appendLink(clean, clean, linkColor)
                    append(bareUrl.substring(clean.length))
                }

                // The code span's text is appended as is, so markers inside it such as "**" are
                // not parsed; its background is tinted with the link colour.
                code != null ->
                    withStyle(
                        SpanStyle(
                            fontFamily = FontFamily.Monospace,
                            background = linkColor.copy(alpha = 0.12f),
                        ),
                    ) { append(code) }

                bold != null -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(bold) }

                italic != null -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(italic) }

                strike != null ->
                    withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) { append(strike) }
            }
            // Moves past the match so the next plain segment starts after it; the remaining tail
            // is appended after the loop.
            cursor = match.range.last + 1
        }
        append(text.substring(cursor))
    }

/**
 * Marks the label with a URL_TAG annotation holding the target and styles it underlined in the
 * link colour. pop closes the annotation, while withStyle closes its own style. For the label
 * "docs", the annotation spans those four characters, so a tap on any of them yields the URL.
 */
private fun AnnotatedString.Builder.appendLink(url: String, label: String, linkColor: Color) {
    pushStringAnnotation(tag = URL_TAG, annotation = url)
    withStyle(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)) {
        append(label)
    }
    pop()
}

/**
 * Waits for a press and its release and, for a press shorter than the
 * long-press timeout, reports the "URL" annotation at the down position.
 */
private suspend fun AwaitPointerEventScope.awaitLinkTap(
    text: AnnotatedString,
    layout: MutableState<TextLayoutResult?>,
    currentOnLink: State<(String) -> Unit>,
) {
    // requireUnconsumed = false lets the tap be seen even when another handler, such as the
    // selection container, has already consumed the down.
    val down = awaitFirstDown(requireUnconsumed = false)
    // A null result means the gesture was cancelled, so no link opens.
    val up = waitForUpOrCancellation() ?: return
    // Presses held for the long-press timeout or longer are ignored, so a long press never opens a
    // link.
    if (up.uptimeMillis - down.uptimeMillis >= viewConfiguration.longPressTimeoutMillis) {
        return
    }
    // Without a layout, no offset can be computed and the tap is ignored.
    val tapLayout = layout.value ?: return
    // The character offset comes from the down position, not the release position.
    val offset = tapLayout.getOffsetForPosition(down.position)
    // The literal "URL" here must equal the URL_TAG that appendLink writes; when no annotation
    // covers the offset, nothing is called.
    text
        .getStringAnnotations("URL", offset, offset)
        .firstOrNull()
        ?.let { currentOnLink.value(it.item) }
}
