/*
 * Reads and writes configuration maps keyed by PID. readYaml splits a multi-document YAML stream
 * into sections keyed by their service.pid and drops sections whose PID is missing or malformed;
 * replaceNewSecrets turns marker maps typed secret or vars into SecretSupplier and VarsSupplier
 * objects. writeYaml uses the two nested serializers to turn those objects back into the same
 * marker maps. readCfgFile and readProperties read a properties file named after its PID; there
 * replaceLegacySecrets turns secret:: strings into SecretSupplier, and service.pid is forced to
 * the PID from the file name.
 */
package org.evdevia.svc.runner;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.dataformat.javaprop.JavaPropsMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationFiles {


    private final static Logger log = LoggerFactory.getLogger(ConfigurationFiles.class);

    /**
     * Group 1 is the scheme, one of env, prop or void, and group 2 is everything after the next
     * colon. For example, "secret::env:DB_PASS" gives scheme env and key DB_PASS.
     */
    public final static Pattern SECRET_PATTERN = Pattern.compile("^secret::(env|prop|void):(.*)$");
    /**
     * Needs at least two dot-separated segments, each a lowercase letter followed by lowercase
     * letters or digits. "svc.http1" matches; "svc" and "Svc.a" do not.
     */
    public static final Pattern PID_PATTERN = Pattern.compile("^[a-z][a-z0-9]*(\\.[a-z][a-z0-9]*)+$");
    public static final String SERVICE_PID_KEY = "service.pid";
    public static final String SERVICE_TYPE_KEY = "service.type";
    public static final String SERVICE_TYPE_SECRET = "secret";
    public static final String SERVICE_TYPE_VARS = "vars";

    /**
     * Writes the marker map {service.type: secret, scheme, key} with def when it has one, the form
     * replaceNewSecrets turns back into a SecretSupplier.
     */
    protected static final class SecretSupplierJsonSerializer extends JsonSerializer<SecretSupplier> {
        @Override
        public void serialize(SecretSupplier value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            gen.writeStartObject();
            gen.writeFieldName(SERVICE_TYPE_KEY);
            gen.writeString(SERVICE_TYPE_SECRET);
            gen.writeFieldName("scheme");
            gen.writeString(value.getScheme());
            gen.writeFieldName("key");
            gen.writeString(value.getKey());
            if (value.getDef() != null) {
                gen.writeFieldName("def");
                gen.writeString(value.getDef());
            }
            gen.writeEndObject();
        }
    }

    /**
     * Writes the two-key map {service.type: vars, expr}, which replaceNewSecrets requires to have
     * exactly two keys.
     */
    protected static final class VarsSupplierJsonSerializer extends JsonSerializer<VarsSupplier> {
        @Override
        public void serialize(VarsSupplier value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            gen.writeStartObject();
            gen.writeFieldName(SERVICE_TYPE_KEY);
            gen.writeString(SERVICE_TYPE_VARS);
            gen.writeFieldName("expr");
            gen.writeString(value.getExpr());
            gen.writeEndObject();
        }
    }

    /**
     * Throws both when the key is absent and when its value is not a String.
     */
    public static String getServicePid(Map<String, ?> config) {
        Object pidObj = config.get(SERVICE_PID_KEY);
        if (pidObj instanceof String pid) return pid;
        throw new IllegalArgumentException("Configuration map does not contain a " + SERVICE_PID_KEY + " property.");
    }

    /**
     * Each YAML document becomes one map. section is a 1-based count of all documents, ignored
     * ones included, and is used only for log messages. A later section with the same PID replaces
     * an earlier one. Supplier replacement changes the parsed maps in place, and its
     * IllegalArgumentException propagates to the caller.
     */
    public static Map<String, Map<String, ?>> readYaml(InputStream is, String path) throws IOException {
        YAMLMapper yamlMapper = new YAMLMapper();
        JsonParser parser = yamlMapper.createParser(is);
        JavaType jt = TypeFactory.defaultInstance().constructParametricType(
            Map.class, String.class, Object.class);
        MappingIterator<Map<String, ?>> it = yamlMapper.readValues(parser, jt);
        Map<String, Map<String, ?>> ret = new HashMap<>();
        int section = 0;
        while (it.hasNext()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> values = (Map<String, Object>) it.next();
            ++section;
            Object pidObj = values.get(SERVICE_PID_KEY);
            if (pidObj instanceof String pid) {
                if (PID_PATTERN.matcher(pid).matches()) {
                    replaceNewSecrets(pid, null, values);
                    log.info("Parsed section [{}] with PID [{}] from file [{}]", section, pid, path);
                    Map<String, ?> dup = ret.put(pid, values);
                    if (dup != null) log.warn("Replaced duplicate PID [{}] in file [{}]", pid, path);
                } else {
                    log.warn("Section [{}] in file [{}] contains invalid {} [{}], ignoring it.", section, path, SERVICE_PID_KEY, pid);
                }
            } else {
                log.warn("Section [{}] in file [{}] contains no {} property, ignoring it.", section, path, SERVICE_PID_KEY);
            }
        }
        return ret;
    }

    /**
     * Recurses into nested maps without a service.type and builds ctxt as a dotted path, for
     * example "db.pool". Replacing the value of an existing key does not change the key set being
     * iterated. A secret map needs string scheme and key, plus an optional def that may be text, a
     * number or a boolean. For example, {service.type: secret, scheme: env, key: X} has size 3 and
     * becomes SecretSupplier(pid, "env", "X", null).
     */
    @SuppressWarnings(value = "unchecked")
    protected static void replaceNewSecrets(String pid, String ctxt, Map<String, Object> cfg) {
        for (String k : cfg.keySet()) {
            Object v = cfg.get(k);
            if (v instanceof Map) {
                Map<String, Object> sub = (Map<String, Object>) v;
                Object serviceType = sub.get(SERVICE_TYPE_KEY);
                if (serviceType == null) {
                    replaceNewSecrets(pid, ctxt == null ? k : ctxt + "." + k, sub);
                } else if (SERVICE_TYPE_SECRET.equals(serviceType)) {
                    String scheme = null;
                    String key = null;
                    String def = null;
                    if (sub.size() >= 3) {
                        Object schemeObj = sub.get("scheme");
                        Object keyObj = sub.get("key");
                        Object defObj = sub.get("def");
                        if (schemeObj instanceof String s) scheme = s;
                        if (keyObj instanceof String s) key = s;
                        if (defObj instanceof String s) def = s;
                        if (defObj instanceof Number || defObj instanceof Boolean) def = defObj.toString();
                    }
                    if (scheme == null || key == null)
                        throw new IllegalArgumentException("Map of [" + SERVICE_TYPE_KEY + "=" + SERVICE_TYPE_SECRET + "] does not have exactly 3 keys including [scheme] and [key].");
                    cfg.put(k, new SecretSupplier(pid, scheme, key, def));
                } else if (SERVICE_TYPE_VARS.equals(serviceType)) {
                    String expr = null;
                    if (sub.size() == 2) {
                        Object exprObj = sub.get("expr");
                        if (exprObj instanceof String s) expr = s;
                    }
                    if (expr == null)
                        throw new IllegalArgumentException("Map of [" + SERVICE_TYPE_KEY + "=" + SERVICE_TYPE_VARS + "] does not have exactly 2 keys including [expr].");
                    cfg.put(k, new VarsSupplier(pid, ctxt, cfg, "ref:" + k, expr));
                } else {
                    throw new IllegalArgumentException("Unknown [" + SERVICE_TYPE_KEY + "=" + serviceType + "].");
                }
            }
        }
    }

    /**
     * Returns null on any failure, including parse errors and invalid marker maps, whereas
     * readYaml throws them.
     */
    public static Map<String, Map<String, ?>> readYamlFile(Path p) {
        try (InputStream is = Files.newInputStream(p)) {
            return readYaml(is, p.toString());
        } catch (Exception e) {
            log.error("Error reading yaml file [" + p + "]", e);
            return null;
        }
    }

    /**
     * Only the map values are written, one YAML document each, in the map's iteration order. A
     * section therefore needs its own service.pid entry to be keyed again by readYaml.
     */
    public static void writeYaml(OutputStream os, String path, Map<String, Map<String, ?>> configs) throws IOException {
        SimpleModule sm = new SimpleModule();
        sm.addSerializer(SecretSupplier.class, new SecretSupplierJsonSerializer());
        sm.addSerializer(VarsSupplier.class, new VarsSupplierJsonSerializer());
        YAMLMapper mapper = new YAMLMapper();
        mapper.configure(YAMLGenerator.Feature.MINIMIZE_QUOTES, true);
        mapper.registerModule(sm);
        // Each section is one document of the same stream, which must stay open for the next.
        mapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
        for (Map.Entry<String, Map<String, ?>> e : configs.entrySet())
            mapper.writeValue(os, e.getValue());
    }

    /**
     * The stream is closed here, after all sections are written, because writeYaml leaves it open.
     */
    public void writeYamlFile(Path p, Map<String, Map<String, ?>> configs) throws IOException {
        try (OutputStream os = Files.newOutputStream(p)) {
            writeYaml(os, p.toString(), configs);
        }
    }

    /**
     * JavaPropsMapper nests dotted keys, so a service.pid line arrives as values.service.pid. That
     * nested entry is removed, along with service if it is left empty, and then the flat key is
     * set. For example, db.main.cfg containing service.pid=other logs a warning and returns
     * service.pid=db.main.
     */
    public static Map<String, ?> readProperties(InputStream is, String pid, String path) throws IOException {
        log.info("Reading config PID [{}] from file [{}].", pid, path);
        JavaPropsMapper mapper = new JavaPropsMapper();
        JavaType jt = TypeFactory.defaultInstance().constructParametricType(
            Map.class, String.class, Object.class);
        @SuppressWarnings(value = "unchecked")
        Map<String, Object> values = (Map<String, Object>) mapper.readValue(is, jt);
        replaceLegacySecrets(pid, values);
        Object service = values.get("service");
        String svcPid = null;
        if (service instanceof Map) {
            @SuppressWarnings(value = "unchecked")
            Map<String, Object> map = (Map<String, Object>) service;
            Object svcPidObj = map.remove("pid");
            if (svcPidObj instanceof String s) svcPid = s;
            if (map.size() == 0) values.remove("service");
        }
        if (!pid.equals(svcPid)) {
            log.warn("File [{}] has wrong service.pid value, correcting it.", path);
        } else {
            log.info("File [{}] has correct service.pid value [{}].", path, svcPid);
        }
        values.put(SERVICE_PID_KEY, pid);
        return values;
    }

    @SuppressWarnings(value = "unchecked")
    protected static void replaceLegacySecrets(String pid, Map<String, Object> cfg) {
        for (String k : cfg.keySet()) {
            Object v = cfg.get(k);
            if (v instanceof Map) {
                Map<String, Object> sub = (Map<String, Object>) v;
                replaceLegacySecrets(pid, sub);
            } else if (v instanceof String s) {
                Matcher m = SECRET_PATTERN.matcher(s);
                if (m.matches()) {
                    String scheme = m.group(1);
                    String key = m.group(2);
                    cfg.put(k, new SecretSupplier(pid, scheme, key));
                }
            }
        }
    }

    /**
     * The PID is the file name minus its 4-character ".cfg" suffix, so app.web.cfg gives app.web.
     * Returns null for other suffixes, invalid PIDs or read errors.
     */
    public static Map<String, ?> readCfgFile(Path p) {
        String fn = p.getFileName().toString();
        if (!fn.endsWith(".cfg")) {
            log.warn("Configuration file [{}] does not match [*.cfg].", p);
            return null;
        }
        String pid = fn.substring(0, fn.length() - 4);
        if (PID_PATTERN.matcher(pid).matches()) {
            try (InputStream is = Files.newInputStream(p)) {
                return readProperties(is, pid, p.toString());
            } catch (Exception e) {
                log.error("Error reading cfg file [" + p + "]", e);
                return null;
            }
        }
        log.warn("Ignoring cfg file [{}] with invalid PID.", p);
        return null;
    }

}
