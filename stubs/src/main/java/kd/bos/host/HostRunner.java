// Stand-in of the Kingdee platform (kd.bos): the host runner, the program's start; reads commands one a line and prints what happened.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;

public final class HostRunner {

    /** Classes that add their commands with a static register(Map<String, Command>). */
    private static final String[] COMMAND_CLASSES = {"kd.bos.host.FormCommands", "kd.bos.host.ServerCommands", "kd.bos.host.ReceiveCommands"};

    private final Map<String, Command> commands = new LinkedHashMap<>();
    private final Out out;
    private File baseDir = new File(".");

    public static final class Out {
        private final StringBuilder buffer = new StringBuilder();
        private final boolean echo;

        Out(boolean echo) {
            this.echo = echo;
        }

        public void println(String line) {
            buffer.append(line).append('\n');
            if (echo) {
                System.out.println(line);
                System.out.flush();
            }
        }

        public String text() {
            return buffer.toString();
        }
    }

    private HostRunner(boolean echo) {
        this.out = new Out(echo);
        commands.put("seed", this::seed);
        commands.put("context", this::context);
        commands.put("dump", this::dump);
        for (String name : COMMAND_CLASSES) {
            try {
                Method register = Class.forName(name).getMethod("register", Map.class);
                register.invoke(null, commands);
            } catch (ClassNotFoundException e) {
                // that part of the host is not there
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        HostRunner runner = new HostRunner(true);
        runner.start();
        BufferedReader reader;
        if (args.length > 0 && !"-".equals(args[0])) {
            File script = new File(args[0]);
            runner.baseDir = script.getAbsoluteFile().getParentFile();
            reader = Files.newBufferedReader(script.toPath(), StandardCharsets.UTF_8);
        } else {
            reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        }
        runner.runAll(reader);
        OutsideServer.stop();
    }

    /**
     * Runs a script from a clean store and fresh outside-server stand-ins (their kept invoices and numbers start anew) and
     * returns what it printed (for tests); seed files are class-path resources or paths.
     */
    public static String runScript(String script) {
        DataStore.clear();
        CacheFactory.getCommonCacheFactory().clear();
        OutsideServer.stop();
        RequestContext.set(new RequestContext());
        HostRunner runner = new HostRunner(false);
        runner.start();
        try {
            runner.runAll(new BufferedReader(new StringReader(script)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return runner.out.text();
    }

    private void start() {
        OutsideServer.start();
        InputStream in = HostRunner.class.getResourceAsStream("/kd-host/settings.json");
        if (in != null) {
            try {
                String text = IOUtils.toString(in, StandardCharsets.UTF_8).replace("${stub.url}", OutsideServer.url());
                DataStore.seed(JSON.parseObject(text));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            } finally {
                IOUtils.closeQuietly(in);
            }
        }
    }

    private void runAll(BufferedReader reader) throws Exception {
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            List<String> words = split(line);
            Command command = commands.get(words.get(0));
            if (command == null) {
                out.println("unknown command: " + words.get(0));
                continue;
            }
            try {
                command.run(words.subList(1, words.size()), out);
            } catch (Exception e) {
                Throwable cause = e;
                while (cause.getCause() != null && cause != cause.getCause()) {
                    cause = cause.getCause();
                }
                out.println("error: " + cause.getClass().getSimpleName() + ": " + cause.getMessage());
            }
        }
    }

    /** Words split on blanks; "double quotes" or a JSON object/array keep blanks inside. */
    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        int depth = 0;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"' && depth == 0) {
                quoted = !quoted;
                continue;
            }
            if (!quoted && (c == '{' || c == '[')) {
                depth++;
            } else if (!quoted && (c == '}' || c == ']')) {
                depth--;
            }
            if (Character.isWhitespace(c) && depth == 0 && !quoted) {
                if (word.length() > 0) {
                    words.add(word.toString());
                    word.setLength(0);
                }
            } else {
                word.append(c);
            }
        }
        if (word.length() > 0) {
            words.add(word.toString());
        }
        return words;
    }

    /** A file named by a script: beside the script, in the working folder, or on the class path. */
    public String readFile(String name) throws Exception {
        return new String(readBytes(name), StandardCharsets.UTF_8);
    }

    public byte[] readBytes(String name) throws Exception {
        File f = new File(name);
        if (!f.isAbsolute() && !f.exists()) {
            f = new File(baseDir, name);
        }
        if (f.exists()) {
            return Files.readAllBytes(f.toPath());
        }
        try (InputStream in = HostRunner.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name)) {
            if (in == null) {
                throw new IllegalArgumentException("file not found: " + name);
            }
            return IOUtils.toByteArray(in);
        }
    }

    /**
     * "${today}", "${today-2}", "${month}", "${month+1}" in a seed file: days (yyyy-MM-dd) or months (yyyy-MM) counted
     * from the day the script runs; "${stub.url}" as in the settings. A bos_attachment row's "file" (a file as the
     * script names it) is put in the file service under the row's url, as if it had been uploaded.
     */
    private static final Pattern TODAY = Pattern.compile("\\$\\{(today|month)([+-]\\d+)?}");

    /** A field default "${today+N}" (registry "defaults"): the day N days from the day the form opens, as a date. */
    static Object dayValue(Object value) {
        Matcher m = TODAY.matcher(String.valueOf(value));
        if (!(value instanceof String) || !m.matches() || !"today".equals(m.group(1))) {
            return value;
        }
        LocalDate day = LocalDate.now().plusDays(m.group(2) == null ? 0 : Integer.parseInt(m.group(2)));
        return java.util.Date.from(day.atStartOfDay(java.time.ZoneId.systemDefault()).toInstant());
    }

    private void seed(List<String> args, Out out) throws Exception {
        Matcher m = TODAY.matcher(readFile(args.get(0)).replace("${stub.url}", OutsideServer.url()));
        StringBuffer text = new StringBuffer();
        while (m.find()) {
            int n = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
            m.appendReplacement(text, "today".equals(m.group(1)) ? LocalDate.now().plusDays(n).toString() : YearMonth.now().plusMonths(n).toString());
        }
        m.appendTail(text);
        JSONObject data = JSON.parseObject(text.toString());
        JSONArray attachments = data.getJSONArray("bos_attachment");
        for (int i = 0; attachments != null && i < attachments.size(); i++) {
            JSONObject attachment = attachments.getJSONObject(i);
            if (attachment.containsKey("file")) {
                FileServiceFactory.getAttachmentFileService().save(attachment.getString("url"), readBytes((String) attachment.remove("file")));
            }
        }
        int count = DataStore.seed(data);
        out.println("seeded " + count + " rows");
    }

    private void context(List<String> args, Out out) {
        RequestContext ctx = RequestContext.get();
        for (String arg : args) {
            String[] kv = arg.split("=", 2);
            if ("org".equals(kv[0])) {
                ctx.setOrgId(Long.parseLong(kv[1]));
            } else if ("user".equals(kv[0])) {
                ctx.setUserId(Long.parseLong(kv[1]));
            }
        }
        out.println("context org=" + ctx.getOrgId() + " user=" + ctx.getUserId());
    }

    private void dump(List<String> args, Out out) {
        String entity = args.get(0);
        List<String> fields = args.size() > 1 ? Rows.splitFields(args.get(1)) : null;
        List<DynamicObject> rows = DataStore.select(entity, null);
        out.println(entity + ": " + rows.size() + " rows");
        for (DynamicObject row : rows) {
            out.println("  " + format(row, fields));
        }
    }

    /** A row as text: the chosen fields (paths allowed), or all its values; references show as entity#id. */
    public static String format(DynamicObject row, List<String> fields) {
        JSONObject json = new JSONObject(true);
        if (fields == null) {
            for (Map.Entry<String, Object> e : row.values().entrySet()) {
                json.put(e.getKey(), plain(e.getValue()));
            }
        } else {
            json.put("id", row.getPkValue());
            for (String f : fields) {
                json.put(f, plain(row.get(f)));
            }
        }
        return json.toJSONString();
    }

    private static Object plain(Object v) {
        if (v instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) v) {
                JSONObject r = new JSONObject(true);
                for (Map.Entry<String, Object> e : row.values().entrySet()) {
                    r.put(e.getKey(), plain(e.getValue()));
                }
                rows.add(r);
            }
            return rows;
        }
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            return d.getDataEntityType().getName() + "#" + d.getPkValue();
        }
        if (v instanceof java.util.Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) v);
        }
        return v;
    }

    public static HostRunner current() {
        return CURRENT.get();
    }

    private static final ThreadLocal<HostRunner> CURRENT = new ThreadLocal<>();

    {
        CURRENT.set(this);
    }
}
