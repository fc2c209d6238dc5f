/*
 * Turns the stored messages of one conversation into an export in one of three forms: a plain text
 * file, a JSON array, or linked HTML pages with copied attachment files. The asynchronous export
 * method loads the messages for a recipient and picks textExport, jsonExport or htmlExport by
 * export type. JSON and HTML both build each entry through createExportMessage, which fills in the
 * body with mentions resolved, the quote, the reactions and the stored attachments through three
 * replaceable lookup functions. The EquationManager constructor installs all three; the other
 * constructor sets only the mention mapper and leaves quotes and reactions to the setters.
 */
package io.pelvilin.equation.export;

import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SequenceWriter;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.AttachmentUtil;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.model.FullQuoteRecord;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.model.ReactionRecord;
import io.pelvilin.equation.user.UserRecord;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.signal.libsignal.protocol.ServiceId;

public class ExportService {

    /**
     * Result carried by the future from export; an exception inside the task becomes FAILED
     * instead of completing the future exceptionally.
     */
    public enum Status {
        DONE, FAILED
    };
    private static final Logger LOG = Logger.getLogger(ExportService.class.getName());
    private final EquationManager equation;
    /**
     * Account owner, set only when a manager is given; while null, isMe is false, so every HTML
     * message gets the "other" style.
     */
    private UserRecord me = null;

    /**
     * Day format for the separators in text and HTML output; it uses the system default zone, as
     * toEpochDay does, so the printed date and the day break agree.
     */
    DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy").withZone(ZoneId.systemDefault());
    /**
     * Time-of-day prefix for each message, also in the system default zone.
     */
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());
    /**
     * getMessageBody calls this without a null check, so it must be set whenever a message carries
     * mention ranges.
     */
    Function<UUID, String> uuidMapper;
    /**
     * Optional: when null, createExportMessage skips quotes, and reactionRetriever works the same
     * way for reactions.
     */
    Function<MessageKey, ExportMessage.Quote> quoteRetriever;
    Function<MessageKey, List<ExportMessage.Reaction>> reactionRetriever;

    public ExportService(EquationManager equation) {
        this.equation = equation;
        // A null manager leaves me and all three lookup functions null.
        if (this.equation != null) {
            me = this.equation.getAccount().getUser();
            // Finds the quote record for this message, then loads the quoted message only to take
            // its send time; the quote text comes from the quote record. It returns null when
            // there is no quote or the quoted message is not in storage, and both cases mean "no
            // quote" to createExportMessage.
            this.quoteRetriever = (key) -> {
                FullQuoteRecord fqr = equation.getQuoteByMessageKey(key);
                if (fqr != null) {
                    MessageDbRecord mdbrecord = equation.getSqliteStorageBean().getMessageData().findByKey(fqr.quotedMessageKey());
                    if (mdbrecord == null) {
                        LOG.info("COULD NOT FIND QUOTE, orig key = " + key + " and fqr = " + fqr);
                        return null;
                    }
                    return new ExportMessage.Quote(mdbrecord.dateSent(), fqr.body());
                }
                return null;
            };
            // Returns null rather than an empty list when there are no reactions, so no empty
            // reactions list is set; each author's name is looked up through the reaction's
            // recipient key.
            this.reactionRetriever = (key) -> {
                List<ReactionRecord> rrs = equation.getReactionsByMessageKey(key);
                if (rrs != null && !rrs.isEmpty()) {
                    ArrayList<ExportMessage.Reaction> reactions = new ArrayList<>();
                    for (ReactionRecord rr : rrs) {
                        UserRecord author = equation.getUserByRecipientKey(rr.authorRecipientKey());
                        reactions.add(new ExportMessage.Reaction(rr.emoji(), author.name()));
                    }
                    return reactions;
                }
                return null;
            };
            // The UUID is turned back into a string and parsed as a ServiceId; a user who is not
            // found and a parse failure both give "unknown", and only the failure is logged.
            this.uuidMapper = (uuid) -> {
                try {
                    Optional<UserRecord> userOpt = equation.getUserService().getUserByServiceId(ServiceId.parseFromString(uuid.toString()));
                    if (!userOpt.isPresent()) {
                        return "unknown";
                    }
                    return userOpt.get().name();
                } catch (ServiceId.InvalidServiceIdException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }

                return "unknown";
            };
        }

    }

    /**
     * Constructor for use without an EquationManager
     *
     * @param uuidMapper mapper function for looking up uuids
     */
    public ExportService(Function<UUID, String> uuidMapper) {
        // With this constructor me stays null, quotes and reactions stay off until the setters are
        // called, and storeAttachments always returns an empty list because it needs the manager.
        this.equation = null;
        this.uuidMapper = uuidMapper;
    }

    /**
     * Takes effect for every later createExportMessage call; passing null turns quotes off.
     */
    public void setQuoteRetriever(Function<MessageKey, ExportMessage.Quote> quoteRetriever) {
        this.quoteRetriever = quoteRetriever;
    }

    public void setReactionRetriever(Function<MessageKey, List<ExportMessage.Reaction>> reactionRetriever) {
        this.reactionRetriever = reactionRetriever;
    }

    /**
     * Export the MessageRecord to an ExportMessage.
     *
     * @param messageRecord the object to export
     * @return the same content, but in a form that can directly be converted to
     * json.
     */
    public ExportMessage createExportMessage(MessageRecord messageRecord) {
        // Without a media path, attachments are neither copied nor listed.
        return createExportMessage(messageRecord, null);
    }

    /**
     * Fills the message in a fixed order: resolved body, quote, reactions, attachments. Each part
     * is set only when its lookup gives a non-null result, or a non-empty one for attachments, so
     * unset parts keep what the ExportMessage constructor gave them.
     */
    public ExportMessage createExportMessage(MessageRecord messageRecord, Path mediaPath) {
        ExportMessage answer = new ExportMessage(messageRecord);
        answer.setBody(getMessageBody(messageRecord));
        if (this.quoteRetriever != null) {
            ExportMessage.Quote quote = quoteRetriever.apply(messageRecord.key());
            if (quote != null) {
                answer.setQuote(quote);
            }
        }
        if (this.reactionRetriever != null) {
            List<ExportMessage.Reaction> reactions = this.reactionRetriever.apply(messageRecord.key());
            if (reactions != null) {
                answer.setReactions(reactions);
            }
        }
        if (mediaPath != null) {
            // Copies the attachment files to disk as a side effect, once for each call.
            List<ExportMessage.Attachment> storedMedia = storeAttachments(messageRecord,mediaPath);
            if (storedMedia != null && !storedMedia.isEmpty()) {
                answer.setAttachments(storedMedia);
            }
        }
        return answer;
    }

    public CompletableFuture<Status> export(RecipientKey key, ExportOptions options, File destinationFile) {
        // supplyAsync with no executor runs this on the common fork-join pool. Any exception,
        // including one from loading the messages, is printed, logged and turned into FAILED.
        return CompletableFuture.supplyAsync(() -> {
            try {
                List<MessageRecord> messages = this.equation.getMessagesForRecipientKey(key);
                ExportOptions.ExportType exportType = options.getExportType();
                LOG.info("ExportType = " + exportType);
                // For HTML and JSON the destination is treated as a directory; every other type
                // writes text into the destination file itself.
                if (exportType.equals(ExportOptions.ExportType.HTML)) {
                    htmlExport(messages, destinationFile.toPath(), options);
                } else if (exportType.equals(ExportOptions.ExportType.JSON)) {
                    jsonExport(messages, destinationFile.toPath(), options);
                } else {
                    textExport(messages, destinationFile.toPath(), options);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                LOG.severe("Export failed because of " + ex);
                return Status.FAILED;
            }
            LOG.info("Export done");
            return Status.DONE;
        });
    }

    void textExport(List<MessageRecord> messages, Path destination, ExportOptions options) throws IOException {
        // Creates or truncates the file with the header; the messages are then appended after it.
        Files.writeString(destination, "MESSAGES\n");
        LOG.info("got " + messages.size() + " messages.");
        // Starting at day 0 makes the first message open a header. A header is written only when
        // the day goes up, so with days 19000, 19001, 19000 there are two headers and the last
        // message falls under the second one.
        long day = 0;
        try (BufferedWriter writer = Files.newBufferedWriter(destination, StandardOpenOption.APPEND)) {
            for (MessageRecord message : messages) {
                long ts = message.dateSent();
                long newday = toEpochDay(ts);
                if (newday > day) {
                    writer.newLine();
                    writer.write("=== " + dateFormatter.format(Instant.ofEpochMilli(ts)) + " ===");
                    writer.newLine();
                    day = newday;
                }
                writer.write(formatMessageRecord(message));
                writer.newLine();
            }
        }
        LOG.info("Wrote them");

    }

    void jsonExport(List<MessageRecord> messages, Path destinationDir, ExportOptions options) throws IOException {
        // The attachments subdirectory is not created here; storeAttachments creates it the first
        // time it writes a file.
        Path destination = destinationDir.resolve("messages.json");
        Path mediaDir = destinationDir.resolve("attachments");
        LOG.info("Json export to " + destination + " starts");
        Files.createDirectories(destinationDir);

        // Configure ObjectMapper for pretty printing
        ObjectMapper mapper = new ObjectMapper();
        mapper.enable(SerializationFeature.INDENT_OUTPUT);

        // Create a custom pretty printer for file output
        DefaultPrettyPrinter pp = new DefaultPrettyPrinter();

        mapper.setDefaultPrettyPrinter(pp);

        ObjectWriter writer = mapper.writerWithDefaultPrettyPrinter();
        try {
            BufferedWriter bw = Files.newBufferedWriter(destination);

            try ( SequenceWriter seqWriter = writer.writeValues(bw)) {
                // Passing true wraps the sequence in a JSON array, so the file holds one array of
                // message objects; closing the sequence writer writes the closing bracket.
                seqWriter.init(true);

                for (MessageRecord messageRecord : messages) {
                    ExportMessage exportMessage = createExportMessage(messageRecord, mediaDir);
                    seqWriter.write(exportMessage);
                }

            }

        } catch (IOException e) {
            LOG.severe("Exception writing json content: " + e);
            e.printStackTrace();
            // Rethrown after logging so that export reports FAILED.
            throw e;
        }
        LOG.info("Json export to " + destination + " done");
    }

    void htmlExport(List<MessageRecord> messages, Path destinationDir, ExportOptions options) throws IOException {
        LOG.info("HTML export to " + destinationDir + " starts");
        Path mediaPath = destinationDir.resolve("attachments");
        Files.createDirectories(mediaPath);

        // Page size for the HTML export.
        final int NUM_PER_PAGE = 100;

        int numMessages = messages.size();
        Path destination = destinationDir.resolve("0.html");
        // Up to 100 messages go into a single 0.html with no links. For 250 messages the loop
        // writes 0.html, 1.html and 2.html with 100, 100 and 50 messages, and only the middle page
        // gets both links.
        if (numMessages < NUM_PER_PAGE + 1) {
            partialHtmlExport(messages, destination, mediaPath, -1, -1);
        } else {
            int pageCount = 0;
            int count = 0;
            while (count < numMessages) {
                destination = destinationDir.resolve(pageCount + ".html");
                List<MessageRecord> subList = messages.subList(count, Math.min(count + NUM_PER_PAGE, numMessages));
                // True while messages remain after this slice; with count 200 and 250 messages,
                // 300 < 250 is false, so the last page gets no next link.
                boolean hasNextPage = count + NUM_PER_PAGE < numMessages;
                // On the first page pageCount - 1 is -1, which suppresses the previous link.
                partialHtmlExport(subList, destination, mediaPath, pageCount - 1, hasNextPage ? pageCount + 1 : -1);
                count += NUM_PER_PAGE;
                pageCount++;
            }
        }

    }

    /**
     * Writes one complete HTML document; -1 for prev or next means that link is left out. The day
     * tracking restarts on each page, so every page begins with a date separator.
     */
    void partialHtmlExport(List<MessageRecord> messages, Path destination, Path mediaPath, int prev, int next) throws IOException {
        Files.writeString(destination, HTML_START);
        LOG.info("got " + messages.size() + " messages.");
        long day = 0;
        try (BufferedWriter writer = Files.newBufferedWriter(destination, StandardOpenOption.APPEND)) {
            if (prev > -1) {
                String page = prev + ".html";
                writer.write(String.format(HTML_PREV_PAGE, page));
                writer.newLine();
            }
            for (MessageRecord message : messages) {
                // Passing mediaPath copies this message's attachments into the shared attachments
                // directory while the page is being written.
                ExportMessage exportMessage = createExportMessage(message, mediaPath);
                long ts = message.dateSent();
                long newday = toEpochDay(ts);
                if (newday > day) {
                    writer.newLine();
                    writer.write(String.format(HTML_TEMPLATE_DATE_SEP, dateFormatter.format(Instant.ofEpochMilli(ts))));
                    writer.newLine();
                    day = newday;
                }
                writer.write(formatExportedMessageRecordToHtml(message, exportMessage, mediaPath));
                writer.newLine();
            }
            if (next > -1) {
                String page = next + ".html";
                writer.write(String.format(HTML_NEXT_PAGE, page));
                writer.newLine();
            }
            writer.write(HTML_END);

        }
        LOG.info("Wrote them");

    }

    /**
     * Converts epoch milliseconds to the local date in the system zone and returns days since
     * 1970-01-01; for example, t = 0 gives 0 in zones at or east of UTC and -1 in zones west of
     * it.
     */
    long toEpochDay(long t) {
        Instant timeInstant = Instant.ofEpochMilli(t);
        ZonedDateTime zonedDateTime = timeInstant.atZone(ZoneId.systemDefault());
        return zonedDateTime.toLocalDate().toEpochDay();
    }

    /**
     * Produces "[HH:mm:ss] name: body" from the raw body, so mentions are not resolved here and
     * quotes, reactions and attachments are left out.
     */
    String formatMessageRecord(MessageRecord msg) {
        long ts = msg.dateSent();
        Instant timeInstant = Instant.ofEpochMilli(ts);
        String date = formatter.format(timeInstant);
        return "[" + date + "] " + msg.sender().name() + ": " + msg.body();
    }

    /**
     * Builds one message block from the prepared ExportMessage, taking its time from the exported
     * timestamp and choosing the quote template when a quote is present.
     */
    String formatExportedMessageRecordToHtml(MessageRecord messageRecord, ExportMessage msg, Path mediaPath) {
        long ts = msg.timestamp;
        Instant timeInstant = Instant.ofEpochMilli(ts);
        String date = formatter.format(timeInstant);
        String attText = addAttachments(msg, mediaPath);
        String reactions = formatReactions(msg);
        // The body is escaped before the attachment markup is appended, so the generated tags stay
        // intact.
        String body = escapeHtml(msg.body) + attText;
        String messageClass = isMe(messageRecord) ? "mine" : "other";
        // Argument order must match the placeholders: style class, time, sender, then the quote
        // text before the body in the quote template.
        String answer = msg.quote != null ? String.format(HTML_TEMPLATE_QUOTE, messageClass, date, escapeHtml(msg.authorName), escapeHtml(msg.quote.quote), body) : String.format(HTML_TEMPLATE, messageClass, date, escapeHtml(msg.authorName), body);
        // Reactions come after the message's closing div as a sibling element, which is what the
        // ".message.mine + .reactions" style rule matches.
        answer += reactions;
        return answer;
    }

    /**
     * Gives an empty string when there are no reactions; otherwise each reaction is shown as
     * "emoji (author)" inside one reactions container.
     */
    String formatReactions(ExportMessage msg) {
        String answer = "";
        if (msg.reactions == null || msg.reactions.isEmpty()) {
            return answer;
        }
        answer = "<div class=\"reactions\">&nbsp;";
        for (ExportMessage.Reaction reaction : msg.reactions) {
            answer += "<div class=\"reaction\">" + escapeHtml(reaction.emoji) + " (" + escapeHtml(reaction.authorName) + ")</div>";
        }
        answer += "</div>";
        return answer;
    }

    /**
     * Attachment paths are relative, such as attachments/x.jpg, and resolve against the page's
     * directory, because every page is written there. Images become a clickable thumbnail, and
     * other files become a link that shows the path.
     */
    String addAttachments(ExportMessage em, Path mediaPath) {
        String answer = "";
        if (em.attachments == null) {
            return answer;
        }
        for (ExportMessage.Attachment attachment : em.attachments) {
            String path = escapeHtml(attachment.path);
            if (isImage(attachment.contentType)) {
                answer += "<a href=\"" + path + "\"><img src=\"" + path + "\" class=\"image\"></a>";
            } else {
                answer += "<a href=\"" + path + "\">" + path + "</a>";
            }
        }
        return answer;
    }

    // Escapes text so that it is shown literally in the generated HTML
    private static String escapeHtml(String text) {
        // Null passes through, and String.format then prints it as the text "null".
        if (text == null) {
            return null;
        }
        // Ampersands are replaced first so that the entities added by the later replacements are
        // not escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Copies each attachment of the message into mediaPath and returns entries for the files that
     * were written. It returns an empty list when there is no manager.
     */
    List<ExportMessage.Attachment> storeAttachments(MessageRecord msg, Path mediaPath) {
        List<ExportMessage.Attachment> storedAttachments = new ArrayList<>();
        if (this.equation != null) {
            List<AttachmentRecord> atts = equation.getAttachmentsByMessageKey(msg.key());
            for (AttachmentRecord att : atts) {
                try {
                    String fileName = att.fileName();
                    // The stored file name is used only when, after normalization, it lands
                    // strictly inside mediaPath; otherwise the name is the serialized key plus an
                    // extension taken from the content type.
                    if (fileName == null || !isWithin(mediaPath, fileName)) {
                        String extension = getExtensionByContentType(att.contentType());
                        fileName = att.key().serialize() + extension;
                    }
                    Path p = mediaPath.resolve(fileName);
                    // On a clash the suffix goes after the whole name, e.g. photo.jpg_1, and is
                    // tried up to photo.jpg_98. When suf reaches 99, a random suffix of at least
                    // 100 is chosen and the loop then stops because suf is no longer below 100, so
                    // that name is taken as it is.
                    int suf = 1;
                    while (Files.exists(p) && suf < 100) {
                        LOG.info("file named " + p + " already exists");
                        if (suf == 99) {
                            suf = 100 + new Random().nextInt(512 * 1024 * 1024);
                        }
                        p = mediaPath.resolve(fileName + "_" + suf++);
                    }
                    LOG.fine("Storing attachment with name " + p);
                    // A null stream skips the attachment without listing it. An IOException is
                    // logged per attachment and the loop goes on with the next one.
                    try (InputStream is = AttachmentUtil.getInputStream(att)) {
                        if (is != null) {
                            // Creates mediaPath and any subdirectories named in the file name,
                            // such as "a/b.jpg".
                            Files.createDirectories(p.getParent());
                            Files.copy(is, p, StandardCopyOption.REPLACE_EXISTING);
                            FileTime createdTimestamp = FileTime.fromMillis(att.uploadTimestamp());
                            // The copied file's modified time is set to the attachment's upload
                            // timestamp.
                            Files.setAttribute(p, "basic:lastModifiedTime", createdTimestamp);
                            // the path relative to the export directory: attachments/ and the path below it
                            storedAttachments.add(new ExportMessage.Attachment(mediaPath.getFileName().resolve(mediaPath.relativize(p)).toString(), att.contentType(), att.uploadTimestamp()));
                        }
                    }
                } catch (IOException ex) {
                    LOG.severe("Could not download attachment!");
                    ex.printStackTrace();
                }
            }
        }
        return storedAttachments;

    }

    /**
     * Replaces each mention range with the mapped user name; ranges that are not mentions are
     * ignored. If there are no ranges, the raw body is returned unchanged.
     */
    String getMessageBody(MessageRecord messageRecord) {
        List<BodyRange> bodyRanges = messageRecord.bodyRanges();
        if (bodyRanges == null) {
            return messageRecord.body();
        }
        // order descending
        bodyRanges.sort(Comparator.comparingInt(BodyRange::start).reversed());
        String body = messageRecord.body();
        for (BodyRange br : bodyRanges) {
            if (br.isMention()) {
                UUID uuid = UUID.fromString(br.mentionAci());
                String user = uuidMapper.apply(uuid);

                // Exactly one character at start is removed and the name is put in its place,
                // whatever the range's length; for body "hi X" with start 3, the result is "hi "
                // followed by the name.
                body = body.substring(0, br.start()) + user + body.substring(br.start() + 1);
            }
        }
        return body;
    }

    /**
     * Resolves name against the normalized absolute base. For base /x/att, "../etc" gives /x/etc
     * and returns false, "." gives the base itself and returns false, and "a/b.jpg" returns true.
     */
    private static boolean isWithin(Path base, String name) {
        Path root = base.toAbsolutePath().normalize();
        Path target = root.resolve(name).normalize();
        return target.startsWith(root) && !target.equals(root);
    }

    /**
     * Only these four content types get an extension; any other type gets none.
     */
    private static final Map<String, String> EXTENSIONS = Map.of(
            "image/jpeg", ".jpg",
            "image/png", ".png",
            "image/gif", ".gif",
            "application/pdf", ".pdf"
    );

    private String getExtensionByContentType(String contentType) {
        return EXTENSIONS.getOrDefault(contentType, "");
    }

    /**
     * Case-insensitive prefix test, so "IMAGE/webp" also counts as an image.
     */
    private boolean isImage(String contentType) {
        LOG.info("Need to know if this is an image, ct = " + contentType);
        return contentType.toLowerCase().startsWith("image");
    }

    /**
     * A message is the owner's when its sender's aci equals the owner's aci.
     */
    private boolean isMe(MessageRecord msg) {
        return me != null && msg.sender().aci().equals(me.aci());
    }

    /**
     * Shared document head whose styles define every class the templates use: message with mine or
     * other, date, sender, text, quote, reply, image, reactions, reaction and dayseparator.
     */
    private static final String HTML_START = """
             <html>
             <head>
                 <link href="https://fonts.googleapis.com/css2?family=Inter:wght@300;400;600;700&display=swap" rel="stylesheet">
                 <style>
                 body {
                   font-family: "Inter", system-ui, -apple-system, "Segoe UI", Roboto, Arial, sans-serif;
                   background: #f7f8fb;
                   margin: 0;
                   padding: 20px;
                 }
             
                 .dayseparator {
                   text-align: center;
                   color: #6b7280;
                   font-weight: 600;
                   margin: 20px 0;
                   font-size: 0.9rem;
                 }
             
                 .message {
                   display: flex;
                   flex-direction: column;
                   max-width: 70%;
                   margin-bottom: 12px;
                   position: relative;
                   clear: both;
                 }
             
                 /* Outgoing (mine) messages aligned right */
                 .message.mine {
                   margin-left: auto;
                   align-items: flex-end;
                 }
             
                 /* Incoming (other) messages aligned left */
                 .message.other {
                   margin-right: auto;
                   align-items: flex-start;
                 }
             
                 .date {
                   font-size: 0.75rem;
                   color: #9ca3af;
                   margin-bottom: 2px;
                 }
             
                 .sender {
                   font-size: 0.8rem;
                   font-weight: 600;
                   margin-bottom: 2px;
                   color: #2563eb;
                 }
             
                 .message.mine .sender {
                   color: #111827;
                 }
             
                 .text {
                   padding: 10px 12px;
                   border-radius: 14px;
                   line-height: 1.4;
                   font-size: 0.95rem;
                   word-break: break-word;
                   box-shadow: 0 1px 3px rgba(0,0,0,0.08);
                 }
             
                 /* Bubble colors */
                 .message.other .text {
                   background: #ffffff;
                   border: 1px solid #e5e7eb;
                 }
             
                 .message.mine .text {
                   background: #dbeafe;
                   border: 1px solid #bfdbfe;
                 }
             
                 /* Quote/reply styling */
                 .quote {
                   background: #f3f4f6;
                   border-left: 3px solid #9ca3af;
                   border-radius: 8px;
                   padding: 6px 8px;
                   margin-bottom: 6px;
                   font-size: 0.85rem;
                   color: #374151;
                 }
             
                 .reply {
                   margin-top: 4px;
                 }
             
                 /* Attachments */
                 .image {
                   display: block;
                   max-width: 280px;
                   width: 100%;
                   height: auto;
                   border-radius: 10px;
                   margin-top: 8px;
                   box-shadow: 0 1px 4px rgba(0,0,0,0.08);
                 }
             
                 /* Reactions as badges at bottom of bubble */
                 .reactions {
                   display: flex;
                   gap: 6px;
                   margin-top: 4px;
                   font-size: 0.8rem;
                 }
             
                 .reaction {
                   background: #f3f4f6;
                   border-radius: 12px;
                   padding: 2px 8px;
                   border: 1px solid #e5e7eb;
                 }
             
                 .message.mine + .reactions {
                   justify-content: flex-end;
                 }
                 </style>
             </head>
             <body>
             """;
    /**
     * Closes the body and the document that HTML_START opened.
     */
    private static final String HTML_END = "</body>\n"
            + "</html>\n";
    /**
     * Filled with the day from dateFormatter.
     */
    private static final String HTML_TEMPLATE_DATE_SEP = """
        <div class="dayseparator">%s</div>""";

    /**
     * Filled with a relative page name such as "1.html"; HTML_NEXT_PAGE below works the same way.
     */
    private static final String HTML_PREV_PAGE = """
        <a href="%s">previous page</a>""";

    private static final String HTML_NEXT_PAGE = """
        <a href="%s">next page</a>""";

    /**
     * Placeholders in order: style class, time, escaped sender, then the body, which is already
     * escaped and may hold attachment markup.
     */
    private static final String HTML_TEMPLATE = """
        <div class="message %s">
            <span class="date">%s</span>
            <span class="sender">%s</span>
            <div class="text">%s</div>
        </div>
        """;

    /**
     * Like HTML_TEMPLATE, with the escaped quote text before the reply body.
     */
    private static final String HTML_TEMPLATE_QUOTE = """
        <div class="message %s">
            <span class="date">%s</span>
            <span class="sender">%s</span>
            <div class="text">
                <div class="quote">%s</div>
                <div class="reply">%s</div>
            </div>
        </div>
        """;
}
