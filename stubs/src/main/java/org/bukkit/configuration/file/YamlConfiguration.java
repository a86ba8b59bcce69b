// Stand-in for the Bukkit API, for the plugin's build and tests.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration read from and written to YAML with SnakeYAML, comments included. A blank line among comments is kept
 * as an empty string (and so is a bare '#' line, which is written back as a blank line). Comments after the last key
 * are kept too.
 */
public class YamlConfiguration extends MemorySection {
    /** Stands for a blank line among comments while serializing: SnakeYAML misindents after its own blank lines. */
    private static final String BLANK = "\u0000";
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();
    private List<String> footer = new ArrayList<>();

    /** Exposes SnakeYAML's construction of single nodes. */
    private static final class Builder extends SafeConstructor {
        Builder(LoaderOptions options) {
            super(options);
        }

        Object build(Node node) {
            return constructObject(node);
        }

        void flatten(MappingNode node) {
            flattenMapping(node); // resolves merge keys (<<)
        }
    }

    public YamlConfiguration() {
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (IOException | InvalidConfigurationException ignored) {
            // A missing or broken file gives an empty (or partly read) configuration.
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException ignored) {
            // See loadConfiguration(File).
        }
        return config;
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        load(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }

    /** Reads the reader to its end and closes it. */
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringWriter contents = new StringWriter();
        try (reader) {
            reader.transferTo(contents);
        }
        loadFromString(contents.toString());
    }

    public void loadFromString(String contents) throws InvalidConfigurationException {
        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setProcessComments(true);
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        Builder builder = new Builder(loaderOptions);
        DumperOptions dumperOptions = new DumperOptions();
        Node root;
        try {
            root = new Yaml(builder, new Representer(dumperOptions), dumperOptions, loaderOptions)
                    .compose(new StringReader(contents));
        } catch (RuntimeException e) { // mostly YAMLException
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (root != null && !(root instanceof MappingNode)) {
            throw new InvalidConfigurationException("The top level of the YAML document is not a mapping");
        }
        for (String key : getKeys(false)) {
            set(key, null);
        }
        options.setHeader(null);
        footer = new ArrayList<>();
        if (root != null) {
            footer = lines(root.getEndComments());
            try {
                read(this, (MappingNode) root, builder);
            } catch (RuntimeException e) { // SnakeYAML's construction may throw more than YAMLException
                throw new InvalidConfigurationException(e.getMessage(), e);
            }
        }
    }

    private static void read(ConfigurationSection section, MappingNode node, Builder builder) {
        builder.flatten(node);
        for (NodeTuple tuple : node.getValue()) {
            String key = String.valueOf(builder.build(tuple.getKeyNode()));
            Node value = tuple.getValueNode();
            if (value instanceof MappingNode mapping) {
                read(section.createSection(key), mapping, builder);
            } else {
                section.set(key, builder.build(value));
            }
            section.setComments(key, lines(tuple.getKeyNode().getBlockComments()));
            section.setInlineComments(key, lines(value.getInLineComments()));
        }
    }

    /** Comment lines without the '#' and one following space; a blank line becomes "". */
    private static List<String> lines(List<CommentLine> comments) {
        List<String> lines = new ArrayList<>();
        if (comments != null) {
            for (CommentLine comment : comments) {
                String text = comment.getCommentType() == CommentType.BLANK_LINE ? "" : comment.getValue();
                lines.add(text.startsWith(" ") ? text.substring(1) : text);
            }
        }
        return lines;
    }

    public String saveToString() {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setProcessComments(true);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setIndent(2);
        dumperOptions.setAllowUnicode(true);
        dumperOptions.setSplitLines(false);
        Representer representer = new Representer(dumperOptions);
        StringBuilder out = new StringBuilder();
        if (!options.getHeader().isEmpty()) {
            options.getHeader().forEach(line -> out.append(line.isEmpty() ? "#" : "# " + line).append('\n'));
            out.append('\n');
        }
        if (!getKeys(false).isEmpty()) {
            StringWriter body = new StringWriter();
            new Yaml(representer, dumperOptions).serialize(write(this, representer), body);
            out.append(body.toString().replaceAll("(?m)^ *#" + BLANK + "$", ""));
        }
        footer.forEach(line -> out.append(line.isEmpty() ? "" : "# " + line).append('\n'));
        return out.toString();
    }

    private static MappingNode write(ConfigurationSection section, Representer representer) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            Node keyNode = representer.represent(key);
            Node valueNode = value instanceof ConfigurationSection child ? write(child, representer)
                    : representer.represent(value);
            keyNode.setBlockComments(commentLines(section.getComments(key), CommentType.BLOCK));
            valueNode.setInLineComments(commentLines(section.getInlineComments(key), CommentType.IN_LINE));
            tuples.add(new NodeTuple(keyNode, valueNode));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    private static List<CommentLine> commentLines(List<String> lines, CommentType type) {
        List<CommentLine> comments = new ArrayList<>();
        for (String line : lines) {
            String text = line.isEmpty() && type == CommentType.BLOCK ? BLANK : " " + line;
            comments.add(new CommentLine(null, null, text, type));
        }
        return comments.isEmpty() ? null : comments;
    }

    /** Writes the configuration as UTF-8, creating missing parent folders. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
