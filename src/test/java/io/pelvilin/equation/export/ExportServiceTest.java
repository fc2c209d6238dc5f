/*
 * Exercises the export end to end on temporary SQLite files: each database is built through
 * EquationManager, so the schema exists, then rows are inserted over a second connection and the
 * TEXT, JSON and HTML output is checked. Recipients 1 (Alice) and 2 (Bob) are always present, and
 * every export targets recipient 2. Two tests build an ExportService from a name mapper and
 * retrievers alone, without an EquationManager.
 */
package io.pelvilin.equation.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.user.UserRecord;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportServiceTest {

    /**
     * Used both as recipient aci values and as mention targets in body ranges.
     */
    static final String ALICE = "9d0652a3-dcc3-4d11-975f-74d61598733f";
    static final String BOB = "5a1b3f4e-2c1d-4e5f-8a9b-0c1d2e3f4a5b";

    @TempDir
    Path dir;

    /**
     * Goes through the system default zone, so at(10, 9) is 09:00 local time on 10 June, the wall
     * clock the text and HTML assertions expect on any machine.
     */
    static long at(int day, int hour) {
        return LocalDateTime.of(2024, 6, day, hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    EquationManager database(String... statements) throws Exception {
        String file = dir.resolve("test.db").toString();
        // Must come first: opening EquationManager applies the schema, so the tables exist before
        // the inserts below.
        EquationManager equation = new EquationManager(file);
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file);
                Statement statement = connection.createStatement()) {
            // Values are id, aci, name; every database gets these two recipients.
            statement.executeUpdate("INSERT INTO recipient VALUES (1, '" + ALICE + "', 'Alice'), (2, '" + BOB + "', 'Bob')");
            for (String sql : statements) {
                statement.executeUpdate(sql);
            }
        }
        return equation;
    }

    /**
     * Alice (the account) talks with Bob over two days; message ids are not in send order.
     */
    ExportService conversation() throws Exception {
        Path image = Files.writeString(dir.resolve("cat.png"), "png");
        // Account row 1 makes Alice the own user, and message 4 goes to recipient 1, so it must
        // not appear. Body ranges at 6 and 12 point at the two placeholder characters of message
        // 3, one naming Bob and one a UUID with no recipient. Message 1 quotes message 3 and
        // carries Alice's reaction; message 3 holds cat.png.
        return new ExportService(database("INSERT INTO account VALUES (1)",
                "INSERT INTO message VALUES (1, 2, 2, " + at(11, 8) + ", 'Nice <cat>'), (2, 2, 2, " + at(10, 9) + ", 'Hi Alice'),"
                + " (3, 2, 1, " + at(10, 10) + ", 'Hello \uFFFC and \uFFFC'), (4, 1, 1, " + at(10, 11) + ", 'elsewhere')",
                "INSERT INTO body_range VALUES (3, 6, '" + BOB + "'), (3, 12, '00000000-0000-4000-8000-000000000001')",
                "INSERT INTO quote VALUES (1, 3, 'Hello Bob')",
                "INSERT INTO reaction VALUES (1, 1, '\uD83D\uDC4D')",
                "INSERT INTO attachment VALUES (1, 3, 'image/png', 'cat.png', 0, '" + image + "')"));
    }

    ExportService.Status export(ExportService service, ExportOptions.ExportType type, Path destination) throws Exception {
        return service.export(new RecipientKey(2), new ExportOptions(type), destination.toFile()).get();
    }

    @Test
    void textExportWritesDaysAndMessagesInSendOrder() throws Exception {
        Path file = dir.resolve("out.txt");
        // Send order is message 2, then 3, then 1, so the days run 10 then 11 although the ids do
        // not; message 4 is absent and <cat> stays unescaped.
        assertEquals(ExportService.Status.DONE, export(conversation(), ExportOptions.ExportType.TEXT, file));
        assertEquals("MESSAGES\n\n=== 10-06-2024 ===\n[09:00:00] Bob: Hi Alice\n[10:00:00] Alice: Hello \uFFFC and \uFFFC\n"
                + "\n=== 11-06-2024 ===\n[08:00:00] Bob: Nice <cat>\n", Files.readString(file));
    }

    @Test
    void jsonExportNamesMentionsAndCarriesQuoteReactionsAndAttachments() throws Exception {
        ExportService service = conversation();
        assertEquals(ExportService.Status.DONE, export(service, ExportOptions.ExportType.JSON, dir.resolve("json")));
        JsonNode messages = new ObjectMapper().readTree(dir.resolve("json/messages.json").toFile());
        // Three messages for recipient 2; by send time index 1 is message 3 and index 2 is message
        // 1.
        assertEquals(3, messages.size());
        JsonNode hello = messages.get(1);
        assertEquals("Alice", hello.get("authorName").asText());
        // The range at 6 resolves to Bob and the range at 12 finds no recipient, giving unknown.
        assertEquals("Hello Bob and unknown", hello.get("body").asText());
        assertEquals("attachments/cat.png", hello.get("attachments").get(0).get("path").asText());
        assertEquals("png", Files.readString(dir.resolve("json/attachments/cat.png")));
        JsonNode nice = messages.get(2);
        // The quote carries the send time of the quoted message 3, at(10, 10).
        assertEquals(at(10, 10), nice.get("quote").get("timestamp").asLong());
        assertEquals("Hello Bob", nice.get("quote").get("quote").asText());
        assertEquals("Alice", nice.get("reactions").get(0).get("authorName").asText());
        // messages.json cannot be written where a directory stands
        Files.createDirectories(dir.resolve("blocked/messages.json"));
        // A second export with the same service also checks that a write failure yields FAILED
        // rather than an exception.
        assertEquals(ExportService.Status.FAILED, export(service, ExportOptions.ExportType.JSON, dir.resolve("blocked")));
    }

    @Test
    void htmlExportWritesOnePageWithOwnMessagesQuotesReactionsAndImages() throws Exception {
        assertEquals(ExportService.Status.DONE, export(conversation(), ExportOptions.ExportType.HTML, dir.resolve("html")));
        String page = Files.readString(dir.resolve("html/0.html"));
        // Two day separators, for 10 and 11 June; with only three messages everything lands on
        // 0.html.
        assertEquals(2, page.split("class=\"dayseparator\"").length - 1);
        // Alice's message is mine because she is the account; Bob's is other.
        assertTrue(page.contains("<div class=\"message mine\">\n    <span class=\"date\">10:00:00</span>"));
        assertTrue(page.contains("<div class=\"message other\">\n    <span class=\"date\">09:00:00</span>"));
        // The HTML page escapes the body, unlike the text export.
        assertTrue(page.contains("<div class=\"quote\">Hello Bob</div>\n        <div class=\"reply\">Nice &lt;cat&gt;</div>"));
        assertTrue(page.contains("<div class=\"reaction\">\uD83D\uDC4D (Alice)</div>"));
        assertTrue(page.contains("<img src=\"attachments/cat.png\" class=\"image\">"));
        assertTrue(Files.exists(dir.resolve("html/attachments/cat.png")));
        assertFalse(page.contains("next page") || page.contains("previous page"));
    }

    @Test
    void createExportMessageWithoutManagerUsesMapperAndRetrievers() {
        // The mapper resolves only Bob's UUID; the retrievers answer without any database.
        ExportService service = new ExportService(uuid -> uuid.toString().equals(BOB) ? "Bob" : "unknown");
        service.setQuoteRetriever(key -> new ExportMessage.Quote(key.id(), "quoted"));
        service.setReactionRetriever(key -> List.of(new ExportMessage.Reaction("!", "Bob")));
        // Range (0, null) is no mention and is skipped; range 3 hits the placeholder after "Hi ",
        // giving "Hi Bob", and the quote retriever uses key id 7 as its timestamp.
        ExportMessage message = service.createExportMessage(new MessageRecord(new MessageKey(7), new UserRecord("Alice", ALICE), 42,
                "Hi \uFFFC", new ArrayList<>(List.of(new BodyRange(0, null), new BodyRange(3, BOB)))));
        assertEquals("Hi Bob", message.body);
        assertEquals(7, message.quote.timestamp);
        assertEquals("Bob", message.reactions.get(0).authorName);
    }

    @Test
    void exportWithoutManagerFails() throws Exception {
        ExportService service = new ExportService(uuid -> "Bob");
        // With no EquationManager there is nothing to read messages from, and the export reports
        // FAILED.
        assertEquals(ExportService.Status.FAILED, export(service, ExportOptions.ExportType.TEXT, dir.resolve("out.txt")));
    }

    @Test
    void htmlExportPagesAbove100MessagesWithLinks() throws Exception {
        // Inserts 250 Bob messages m1 to m250, each one millisecond later than the last, so send
        // order equals number order; there is no account row.
        ExportService service = new ExportService(database("INSERT INTO message (recipient_id, sender_id, date_sent, body)"
                + " WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 250) SELECT 2, 2, " + at(10, 9) + " + i, 'm' || i FROM n"));
        assertEquals(ExportService.Status.DONE, export(service, ExportOptions.ExportType.HTML, dir.resolve("html")));
        String first = Files.readString(dir.resolve("html/0.html"));
        String middle = Files.readString(dir.resolve("html/1.html"));
        String last = Files.readString(dir.resolve("html/2.html"));
        // At 100 messages per page, 250 messages give 0.html to 2.html holding 100, 100 and 50.
        assertFalse(Files.exists(dir.resolve("html/3.html")));
        assertTrue(first.contains("<a href=\"1.html\">next page</a>") && !first.contains("previous page"));
        assertTrue(middle.contains("<a href=\"0.html\">previous page</a>") && middle.contains("<a href=\"2.html\">next page</a>"));
        assertTrue(last.contains("<a href=\"1.html\">previous page</a>") && !last.contains("next page"));
        assertEquals(50, last.split("class=\"message other\"").length - 1);
        // The last page holds m201 to m250, so m200 must be on the page before.
        assertTrue(last.contains(">m250<") && !last.contains(">m200<"));
    }

    @Test
    void attachmentsStayInsideAttachmentsWithFallbackNamesAndSuffixes() throws Exception {
        Path file = Files.writeString(dir.resolve("stored"), "data");
        // Attachment 5 tries to leave the directory with ../, 6 and 7 share a name, 8 has a
        // subdirectory and 9 points at a file that does not exist.
        ExportService service = new ExportService(database("INSERT INTO message VALUES (1, 2, 2, " + at(10, 9) + ", 'files')",
                "INSERT INTO attachment VALUES (5, 1, 'image/png', '../evil.png', 0, '" + file + "'), (6, 1, 'text/plain', 'same.txt', 0, '" + file + "'),"
                + " (7, 1, 'text/plain', 'same.txt', 0, '" + file + "'), (8, 1, 'application/pdf', 'docs/report.pdf', 0, '" + file + "'),"
                + " (9, 1, 'text/plain', 'gone.txt', 0, '" + dir.resolve("missing") + "')"));
        assertEquals(ExportService.Status.DONE, export(service, ExportOptions.ExportType.JSON, dir.resolve("json")));
        List<String> paths = new ArrayList<>();
        new ObjectMapper().readTree(dir.resolve("json/messages.json").toFile()).get(0).get("attachments").forEach(a -> paths.add(a.get("path").asText()));
        // Expected: 5 is named by its id keeping .png, the second same.txt gets _1, docs/ stays
        // under attachments, and 9 is left out as its file is missing.
        assertEquals(List.of("attachments/5.png", "attachments/same.txt", "attachments/same.txt_1", "attachments/docs/report.pdf"), paths);
        for (String path : paths) {
            assertEquals("data", Files.readString(dir.resolve("json").resolve(path)));
        }
        // Nothing may be written outside the export directory.
        assertFalse(Files.exists(dir.resolve("evil.png")));
        assertEquals(ExportService.Status.DONE, export(service, ExportOptions.ExportType.HTML, dir.resolve("html")));
        assertTrue(Files.readString(dir.resolve("html/0.html")).contains("<a href=\"attachments/docs/report.pdf\">"));
    }
}
