/*
 * Builds the HTML for entry, print and static pages as plain strings. The head methods open the
 * body and createFooter closes it, so a page is a head, then the output of createEntrySegment,
 * then the footer, in that order. createEntrySegment walks the entry's fields and sends each one
 * to appendTopTips, appendHelp or appendSegment, then adds tags, entry attachments and related
 * topics. Field names and values pass through HtmlUtil.escape and then deBBC, which turns BBCode
 * tags into markup. The remaining public helpers read asset files and pull link and video-id
 * BBCode out of text.
 */
package org.telmerel.eh.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.telmerel.eh.R;
import org.telmerel.eh.model.Attachment;
import org.telmerel.eh.model.Entry;
import org.telmerel.eh.model.EntryField;
import org.telmerel.eh.model.EntryImage;
import org.telmerel.eh.model.FieldType;
import org.telmerel.eh.model.Tag;
import org.telmerel.eh.model.Topic;

public class HtmlCreator {

    /**
     * Joins the asset's lines with nothing between them.
     */
    public static String getStringFromAssets(Context context, String fileName) {
        return getStringFromAssets(context, fileName, true);
    }

    /**
     * Reads the asset as UTF-8 line by line. readLine drops each line ending, so when
     * removeEndlines is false every line gets a "\n" back, and a last line that had no ending
     * gains one. On IOException the stack trace is printed and the text read so far is returned,
     * which is empty when the asset cannot be opened.
     */
    public static String getStringFromAssets(Context context, String fileName, boolean removeEndlines) {
        StringBuilder buf = new StringBuilder();
        AssetManager assetManager = context.getAssets();
        InputStream is = null;
        try {
            is = assetManager.open(fileName);
            BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String str;
            while ((str = in.readLine()) != null) {
                buf.append(str);
                if (!removeEndlines) {
                    buf.append("\n");
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buf.toString();
    }

    /**
     * Returns the body part of an entry page: the title, then top tips, then the remaining fields
     * in list order, then tags, entry attachments and related topics. tool_params is read only for
     * TOOL fields, where it seeds the widget's data.
     */
    public static String createEntrySegment(final Context context, final Entry entry, String tool_params) {

        StringBuilder sb = new StringBuilder();

        // title
        sb.append("<section class=\"page-header page-header-full\"><div class=\"container\"><h2>");
        // The title is escaped but not passed through deBBC, so BBCode tags in it are not
        // converted.
        sb.append(HtmlUtil.escape(entry.getTitle()));
        sb.append("</h2></div></section>");

        // wrapper divs
        sb.append("<div class=\"container page_entry\">");
        sb.append("<div class=\"content row\">");

        // top tips
        appendTopTips(sb, entry);

        // Numbering starts at 1 and counts only the fields that appendSegment draws with a number,
        // so help, top-tip and attachment fields leave no gaps. For example the fields top-tips,
        // text, need-help, text are numbered 1 and 2.
        int index = 1;

        for (EntryField field : entry.getFields()) {
            // appendTopTips has already drawn the top tips before the loop, so they are skipped
            // here to avoid drawing them twice.
            if (FieldType.TOP_TIPS.equals(field.getType())) {
                continue;
            } else if (FieldType.NEED_HELP.equals(field.getType())) {
                // Help fields get their own box and leave index unchanged.
                appendHelp(context, sb, field);
            } else {
                appendSegment(context, sb, field, index, tool_params);
                sb.append("\n");
                // This is the negation of appendSegment's isAttachmentField test, so index moves
                // on exactly when a number was drawn.
                if (field.getAttachments() == null || field.getAttachments().isEmpty())
                    index++;
            }
        }

        // tags
        List<Tag> tags = entry.getTags();
        // The tags block is left out when there are no tags. getTags must not return null, and the
        // same holds for getAttachments and getTopics below.
        if (tags.size() > 0) {
            sb.append("<div class=\"entry-tags\"><h3>" + LanguageUtil.getText(context, "ENTRY_TAGS") + "</h3><ul>");
            for (Tag tag : tags) {
                sb.append("<li><a href=\"");
                // The href is a fixed tag path followed by the tag's id. Only the visible name is
                // escaped.
                sb.append("file:///android_assets/tag/" + tag.getId());
                sb.append("\">");
                sb.append(HtmlUtil.escape(tag.getName()));
                sb.append("</a></li>");
            }
            sb.append("</ul></div>");
        }

        // attachments
        StringBuilder attachmentsHtml = new StringBuilder();
        if (entry.getAttachments().size() > 0) {
            attachmentsHtml.append("<div class=\"attachments\"><h3>" + LanguageUtil.getText(context, "ANNEXES") + "</h3><ul>");
            appendAttachments(context, attachmentsHtml, entry.getAttachments());
            attachmentsHtml.append("</ul></div>");
        }
        sb.append(attachmentsHtml);

        //related topics
        if (entry.getTopics().size() > 0) {

            sb.append("<div class=\"appears-in\"><h4>" + LanguageUtil.getText(context, "THIS_ENTRY_ALSO_APPEARS_IN") + ":</h4><ul>");
            List<String> tmpTopicNameList = new ArrayList<>();
            for (Topic topic : entry.getTopics()) {
                // Topics are de-duplicated by name, not by id. A later topic with an already
                // listed name is dropped even if its id differs, so the first one's id is the one
                // linked.
                if (!tmpTopicNameList.contains(topic.getName())) {
                    tmpTopicNameList.add(topic.getName());
                    sb.append("<li><a href=\"");
                    sb.append("file:///android_assets/topic/" + topic.getId());
                    sb.append("\">");
                    sb.append(HtmlUtil.escape(topic.getName()));
                    sb.append("</a></li>");
                }
            }

            sb.append("</ul></div>");
            sb.append("<br></br>");
        }


        sb.append("</div>");
        return sb.toString();
    }

    /**
     * Writes one li per attachment into a list that the caller opens and closes. A local path is
     * linked only when it is set and the file exists on disk; otherwise the remote URL is used.
     */
    private static void appendAttachments(Context context, StringBuilder sb, List<Attachment> attachments) {
        for (Attachment attachment : attachments) {
            sb.append("<li><a href=\"");
            if (attachment.getLocalPath() != null && new File(attachment.getLocalPath()).exists()) {
                sb.append(attachment.getLocalPath());
            } else {
                String endpointPath = context.getResources().getString(R.string.endpoint_path);
                String link = attachment.getUrl();
                // A URL that already contains endpoint_path is kept. Otherwise a fixed host prefix
                // in it is replaced by endpoint_path, and a URL without that prefix passes through
                // unchanged.
                if (!attachment.getUrl().contains(endpointPath)) link = link.replace("https://cms.emergency.telmerel.org", endpointPath);
                sb.append(HtmlUtil.escape(link));
            }
            // The type is both a CSS class and the visible label. For example, type pdf gives
            // class "filetype notranslate pdf" and the text pdf.
            sb.append("\"><span class=\"filetype notranslate ")
              .append(attachment.getType())
              .append("\" >")
              .append(attachment.getType())
              .append("</span> ");
            sb.append("<p>").append(HtmlUtil.escape(attachment.getName())).append("</p>").append("</a></li>");
        }
    }

    /**
     * The returned list is always empty. Fields that have attachments become an attachment list
     * with no number, and the caller does not count them.
     */
    private static List<File> appendSegment(final Context context, StringBuilder sb, EntryField field, int index, String tool_params) {
        // An attachment field draws an unnumbered heading and an attachment list, and its value is
        // not shown.
        boolean isAttachmentField = field.getAttachments() != null && field.getAttachments().size() > 0;

        ArrayList<File> zipDirectoryToc = new ArrayList<>();

        if (isAttachmentField) {
            sb.append("<div class=\"attachments\"><span><h3>");
            sb.append(deBBC(HtmlUtil.escape(field.getName())));
            sb.append("</h3><ul>");
        } else {
            sb.append("<div class=\"field\"><span><h3>");
            sb.append("<span class=\"number\">").append(index).append("</span><span class=\"headline\">");
            sb.append(deBBC(HtmlUtil.escape(field.getName())));
            sb.append("</span></h3>");
        }

        if (isAttachmentField) {
            appendAttachments(context, sb, field.getAttachments());
            sb.append("</ul>");
        } else if (field.getValue() != null) {
            if (field.getType().equals(FieldType.TOOL)) {

                // TOOL fields embed an AngularJS widget: the tools element, the scripts it needs,
                // and then an inline controller. The controller is registered on the same module
                // that the head methods name in ng-app for tools entries.
                sb.append("<div class=\"wrapper\">");
                sb.append("<div id=\"ToolsCtrl\" ng-controller=\"ToolsCtrl\">");
                sb.append("<tools conf=\"conf\" data=\"toolsData\" widget=\"widgets.toolsWidget\" translation=\"translation\"> </tools></div></div>");
                sb.append("<script src=\"bower_components/jquery/dist/jquery.min.js\"></script>");
                sb.append("<script src=\"bower_components/angular/angular.min.js\"></script>");
                sb.append("<script src=\"bower_components/bootstrap-sass-official/assets/javascripts/bootstrap/dropdown.js\"></script>");
                sb.append("<script src=\"scripts/app.js\"></script>");
                sb.append("<script src=\"scripts/directives/tools.js\"></script>");
                sb.append("<script src=\"scripts/directives/tools-row.js\"></script>");
                sb.append("<script src=\"scripts/directives/tools-input.js\"></script>");
                sb.append("<script src=\"scripts/directives/tools-label.js\"></script>");
                sb.append("<script src=\"scripts/directives/tools-select.js\"></script>");
                sb.append("<script src=\"scripts/directives/tools-result.js\"></script>");
                sb.append("<script src=\"scripts/services/tools-calculation.js\"></script>");
                sb.append("<script src=\"scripts/filters/tools-value.js\"></script>");
                sb.append("<script src=\"scripts/filters/tools-auto-scale.js\"></script>");
                sb.append("<script>").append(" angular.module('telmerelApp').controller('ToolsCtrl', ['$scope', 'ToolsCalculation', function($scope, ToolsCalculation) { $scope.conf =");
                // The value is inserted unescaped as the JavaScript expression assigned to
                // $scope.conf, so it must be valid script, such as a JSON object.
                sb.append(field.getValue());
                sb.append("; ");
                sb.append("; $scope.toolsDataQueryString = '");
                // Without tool_params the string stays empty, which is falsy, so toolsData is left
                // undefined. Backslashes are doubled before quotes are escaped, so the backslashes
                // added for quotes are not doubled again. For example, a'b becomes a\'b and <
                // becomes \x3C.
                if (tool_params != null) {
                    // keep the value inside the single-quoted script string
                    sb.append(tool_params.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3C"));
                }
                // The widget's labels are fixed English strings, not taken from LanguageUtil.
                sb.append("';")
                        .append("$scope.toolsData = $scope.toolsDataQueryString ? ToolsCalculation.decodeToolsData($scope.toolsDataQueryString) : undefined;")
                        .append(" $scope.widgets = {}; $scope.translation = {}; $scope.translation.addNewItem = 'Add new item'; $scope.translation.selectItem = 'Select item'; $scope.translation.pendingSelection = 'Pending selection'; $scope.translation.enterValue = 'Enter value'; $scope.translation.enterTextToFilter = 'Enter text to filter'; }]);</script> ");

            } else if (field.getType().equals(FieldType.LINKS)) {
                // LINKS values get the links class but the same escape and deBBC conversion as
                // plain text.
                sb.append("<span class=\"links\">");
                sb.append(deBBC(HtmlUtil.escape(field.getValue())));
                sb.append("</span>");
            }
            else {
                sb.append("<span class=\"field_text\">");
                sb.append(deBBC(HtmlUtil.escape(field.getValue())));
                sb.append("</span>");
            }
        }

        // Closes the span and div opened with the heading, so images are placed after the field
        // box, not inside it.
        sb.append("</span></div>");

        // Images without a local path are skipped. Unlike attachments, images have no remote
        // fallback.
        for (EntryImage eImage : field.getImages()) {
            if (eImage.getLocalPath() != null) {
                sb.append("<figure class=\"image\">");
                sb.append("<a href=\"");
                sb.append(eImage.getLocalPath());
                sb.append("\">");
                sb.append("<img src=\"");
                sb.append(HtmlUtil.escape("file://" + eImage.getLocalPath()));
                Log.d("image", eImage.getLocalPath());
                sb.append("\" alt=\"");
                sb.append(HtmlUtil.escape(eImage.getImageCaption()));
                sb.append("\" />");
                sb.append("</a>");

                // The figcaption is left out when the caption is null or the literal text "null".
                if (eImage.getImageCaption() != null && !eImage.getImageCaption().equals("null")) {
                    sb.append("<figcaption>");
                    sb.append(HtmlUtil.escape(eImage.getImageCaption()));
                    sb.append("</figcaption>");
                }
                sb.append("</figure>");
            }
        }
        return zipDirectoryToc;
    }

    /**
     * Draws a help box with the field name as heading and the value under a translated CONTACT
     * label. The field's images and attachments are not drawn.
     */
    private static void appendHelp(Context context, StringBuilder sb, EntryField field) {
        sb.append("<div class=\"need-help\"><div class=\"head\"><h3>");
        sb.append(deBBC(HtmlUtil.escape(field.getName())));
        sb.append("</h3></div>");

        // contact
        sb.append("<div class=\"info\"><p><b>" + LanguageUtil.getText(context, "CONTACT") + "</b><span>");
        sb.append(deBBC(HtmlUtil.escape(field.getValue())));
        sb.append("</span></p></div></div>");
    }

    /**
     * Appends, with no wrapper markup, the converted value of every field whose type equals
     * toActionType, in field order.
     */
    private static void appendSegmentByType(StringBuilder sb, Entry entry, String toActionType) {
        for (EntryField field : entry.getFields()) {
            if (toActionType.equals(field.getType())) {
                sb.append(deBBC(HtmlUtil.escape(field.getValue())));
            }
        }
    }


    /**
     * Each TOP_TIPS field becomes its own box, in field order. All of them appear before the
     * numbered fields, wherever they sit in the list.
     */
    private static void appendTopTips(StringBuilder sb, Entry entry) {
        for (EntryField field : entry.getFields()) {
            if (FieldType.TOP_TIPS.equals(field.getType())) {
                sb.append("<div class=\"top-tips\"><h3>");
                sb.append(deBBC(HtmlUtil.escape(field.getName())));
                sb.append("</h3>");
                sb.append(deBBC(HtmlUtil.escape(field.getValue())));
                sb.append("</div>");
                sb.append("\n");
            }
        }
    }

    /**
     * Turns BBCode into HTML. Null or empty input returns an empty string. Entries are applied in
     * HashMap order, which is not defined, so no rule may rely on another rule having run before
     * it.
     */
    private static String deBBC(String input) {

        // Returning "" instead of null keeps StringBuilder.append from writing the text "null".
        if (input == null || input.isEmpty())
            return "";

        // On every call the map is rebuilt and replaceAll compiles each pattern again.
        Map<String, String> debbc = new HashMap<>();

        // (?i) makes tags case-insensitive, so [B] and [b] both give <strong>. The url and youtube
        // rules lack it and match lower case only.
        debbc.put("(?i)\\[b\\]", "<strong>");
        debbc.put("(?i)\\[/b\\]", "</strong>");
        debbc.put("(?i)\\[i\\]", "<em>");
        debbc.put("(?i)\\[/i\\]", "</em>");
        debbc.put("(?i)\\[u\\]", "<u>");
        debbc.put("(?i)\\[/u\\]", "</u>");

        // replace new lines with <br/>

        debbc.put("(\r\n|\r|\n|\n\r)", "<br/>");
        // The bare [url] form shows the address as its own link text. Because it lacks (?s), it
        // does not match across a newline, while the [url=...] form below may. Both forms add a
        // <br/> after the link.
        debbc.put("\\[url\\](.+?)\\[/url\\]", "<a href='$1'>$1</a><br/>");
        debbc.put("(?s)\\[url=(.+?)\\](.+?)\\[/url\\]", "<a href='$1'>$2</a><br/>");
        // [youtube]id[/youtube] becomes a link to the watch page for that id; this is the form
        // that filterMediaLinks produces.
        debbc.put("\\[youtube\\](.+?)\\[/youtube\\]", "<a href='https://www.youtube.com/watch?v=$1'>https://www.youtube.com/watch?v=$1</a><br/>");
        debbc.put("(?i)\\[\\*\\]", "<li>");
        debbc.put("(?i)\\[/\\*\\]", "</li>");
        debbc.put("(?i)\\[list\\]", "<ul>");
        debbc.put("(?i)\\[/list\\]", "</ul>");
        // [list=1] opens a ul styled with decimal numbering and is closed by the same [/list] rule
        // as a plain list.
        debbc.put("(?i)\\[list=1\\]", "<ul style=\"list-style-type: decimal\">");
        debbc.put("(?i)\\[img\\](.+?)\\[/img\\]", "<img src='$1' />");
        // The first lazy group stops at the first comma, so [img=100,50]a.png[/img] gives width
        // 100, height 50 and src a.png. The plain [img] rule above does not match this form.
        debbc.put("(?i)\\[img=(.+?),(.+?)\\](.+?)\\[/img\\]", "<img width='$1' height='$2' src='$3' />");

        debbc.put("(?i)\\[tr\\]", "<tr>");
        debbc.put("(?i)\\[/tr\\]", "</tr>");
        debbc.put("(?i)\\[tbody\\]", "<tbody>");
        debbc.put("(?i)\\[/tbody\\]", "</tbody>");
        debbc.put("(?i)\\[table\\]", "<table>");
        debbc.put("(?i)\\[/table\\]", "</table>");
        debbc.put("(?i)\\[thead\\]", "<thead>");
        debbc.put("(?i)\\[/thead\\]", "</thead>");
        // Anything after td is copied into the tag, so [td colspan=2]x[/td] becomes <td
        // colspan=2>x</td>. (?s) lets the cell text span lines.
        debbc.put("(?is)\\[td(.*?)\\](.*?)\\[/td\\]", "<td$1>$2</td>");

        for (Map.Entry<String, String> s : debbc.entrySet()) {
            input = input.replaceAll(s.getKey(), s.getValue());
        }

        return input;
    }

    /**
     * Head for the on-screen page. It links entry.css, and for tools entries only it adds
     * tools.css and sets ng-app on the body, so the controller written by appendSegment can start.
     */
    public static String createEntryHead(Entry entry) {
        StringBuilder sb = new StringBuilder();
        sb.append("<HTML><HEAD><META name='viewport' content='initial-scale=1.0,maximum-scale=10.0,user-scalable=1.0'/>" +
                "<LINK href=\"entry.css\" type=\"text/css\" rel=\"stylesheet\"/>");
        if (entry.isToolsEntry()) {
            sb.append("<link rel=\"stylesheet\" href=\"styles/tools.css\"/>");
        }
        sb.append("</HEAD>");
        if (entry.isToolsEntry()) {
            sb.append("<body ng-app=\"telmerelApp\">");
        } else
            sb.append("<body>");
        return sb.toString();
    }

    /**
     * Print variant of the head. The stylesheets are read from assets and inlined in style tags
     * instead of being linked. A null entry is allowed and gives a plain body.
     */
    public static String createPrintHead(Context context, Entry entry) {
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE HTML><html><head lang=\"en\"><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" /><title></title>");
        sb.append("<style>");
        sb.append(getStringFromAssets(context, "print.css"));
        sb.append("</style>");
        if (entry != null && entry.isToolsEntry()) {
            String toolsCss = getStringFromAssets(context, "styles/tools.css");
            if (toolsCss != null) {
                sb.append("<style>");
                sb.append(toolsCss);
                sb.append("</style>");
            }
        }
        sb.append("</head>");
        if (entry != null && entry.isToolsEntry()) {
            sb.append("<body ng-app=\"telmerelApp\">");
        } else
            sb.append("<body>");
        return sb.toString();
    }

    /**
     * Closes the body and HTML opened by any of the head methods.
     */
    public static String createFooter() {
        StringBuilder sb = new StringBuilder();
        sb.append("</body></HTML>");

        return sb.toString();
    }

    /**
     * Keeps only the spans that run from an opening bracket through the next [/url], joined with
     * nothing between them. Null or empty input gives null, and no match gives "". For example,
     * "[url=a]b[/url] and [url]c[/url]" gives "[url=a]b[/url][url]c[/url]".
     */
    public static String filterLinks(String input) {
        if (input == null || input.isEmpty())
            return null;
        Pattern pattern = Pattern.compile("(?s)(\\[(.+?)\\](.+?)\\[/url\\])");
        Matcher matcher = pattern.matcher(input);

        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            sb.append(matcher.group());
        }

        return sb.toString();
    }

    /**
     * Sorts [url=...]...[/url] links into video links and others. Each link in which extractYTId
     * finds an id becomes [youtube]id[/youtube]; these come first, in the order found, followed by
     * the other links unchanged. Text outside links is dropped, and null or empty input gives
     * null.
     */
    public static String filterMediaLinks(String input) {

        if (input == null || input.isEmpty())
            return null;

        Pattern pattern = Pattern.compile("(?s)(\\[url=(.+?)\\](.+?)\\[/url\\])");
        Matcher matcher = pattern.matcher(input.trim());

        StringBuilder sb = new StringBuilder();
        StringBuilder sbYT = new StringBuilder();

        List<String> ytIds = new ArrayList<>();

        String ytId;
        while (matcher.find()) {
            String sMatch = matcher.group();
            if ((ytId = extractYTId(sMatch)) == null) {
                sb.append(sMatch);
            } else {
                ytIds.add(ytId);
            }
        }

        for (String ytEntry : ytIds)
            sbYT.append("[youtube]" + ytEntry + "[/youtube]");

        // For example, a plain link followed by a video link with id abc gives
        // [youtube]abc[/youtube] and then the plain link.
        return sbYT.toString() + sb.toString();
    }


    /**
     * Matches the whole string and returns the characters after a short-link, v/, u/x/, embed/ or
     * watch?v= marker, up to the first #, &, ? or ]. It returns null when no marker matches. When
     * there are several markers, the leading greedy .* makes the last one win.
     */
    public static String extractYTId(String ytUrl) {
        String vId = null;
        Pattern pattern = Pattern.compile(
                "(?s).*(?:youtu.be\\/|youtube\\.com\\/(?:[^\\]]*\\/)?(?:v\\/|u\\/\\w\\/|embed\\/|watch\\?v=))([^#\\&\\?\\]]*).*");

        Matcher matcher = pattern.matcher(ytUrl);
        // The id stops at "]", so a bare [url] address ending in id abc captures "abc[/url", and
        // the replaces leave abc.
        if (matcher.matches())
            vId = matcher.group(1).replace("[/url]", "").replace("[/url", "");

        return vId;
    }

    public static String createStaticPageHead() {
        final StringBuilder sb = new StringBuilder();
        sb.append("<HTML><HEAD><LINK href=\"static.css\" type=\"text/css\" rel=\"stylesheet\"/></HEAD><body>");
        return sb.toString();
    }
}
