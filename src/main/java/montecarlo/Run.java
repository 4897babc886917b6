/*
 * Defines the command line by hand with picocli, parses it, and copies each parsed value onto a
 * CreateCases instance before calling its generate method. main configures parsing and routes
 * execution to run, whose return value becomes the process exit code. That code is a help
 * request's code, 1 when generate throws IOException or ClassNotFoundException, and 0 otherwise.
 */
package montecarlo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static merlin.Intl.intl;

import org.fusesource.jansi.AnsiConsole;

import picocli.CommandLine;

import thunderheadeng.util.Pair;

public class Run {
    /**
     * Help and version requests are answered first, returning picocli's exit code before any input
     * is read.
     */
    public static int run(CommandLine.ParseResult result) {
        Integer helpExitCode = CommandLine.executeHelpRequest(result);
        if (null != helpExitCode) {
            return helpExitCode;
        }

        File input = result.matchedPositionalValue(0, null);
        // assert is only checked when assertions are enabled. PTHFILE and N are required
        // positionals, so picocli rejects a command line without them before run is reached.
        assert(null != input);
        int n = result.matchedPositionalValue(1, 0);
        assert(n > 0);
        // The default list is immutable, and the copy lets entries be removed.
        List<String> scenarios = result.matchedPositionalValue(2, Collections.emptyList());
        scenarios = new ArrayList<>(scenarios);
        // A non-empty list loses its first two entries, so [a, b, s1, s2] becomes [s1, s2]. A list
        // with only one entry makes the second remove throw IndexOutOfBoundsException.
        if(!scenarios.isEmpty()){
            scenarios.remove(0);
            scenarios.remove(0);
        }

        CreateCases m = new CreateCases(input, n, scenarios);
        // Each option name maps to its filter category and to whether it includes (true) or
        // excludes (false). LinkedHashMap keeps this insertion order for the loop below.
        Map<String, Pair<CreateCases.PathFilterType, Boolean>> flags = new LinkedHashMap<>();
        flags.put("--include", new Pair<>(CreateCases.PathFilterType.INCLUDE, true));
        flags.put("--exclude", new Pair<>(CreateCases.PathFilterType.EXCLUDE, false));
        flags.put("--include_pos", new Pair<>(CreateCases.PathFilterType.INCLUDE_POS, true));
        flags.put("--exclude_pos", new Pair<>(CreateCases.PathFilterType.EXCLUDE_POS, false));
        flags.put("--include_props", new Pair<>(CreateCases.PathFilterType.INCLUDE_PROPS, true));
        flags.put("--exclude_props", new Pair<>(CreateCases.PathFilterType.EXCLUDE_PROPS, false));
        flags.put("--include_profs", new Pair<>(CreateCases.PathFilterType.INCLUDE_PROFS, true));
        flags.put("--exclude_profs", new Pair<>(CreateCases.PathFilterType.EXCLUDE_PROFS, false));

        for (Map.Entry<String, Pair<CreateCases.PathFilterType, Boolean>> flagEntry : flags.entrySet()) {
            String flag = flagEntry.getKey();
            CreateCases.PathFilterType type = flagEntry.getValue().v1;
            boolean include = flagEntry.getValue().v2;
            if (result.hasMatchedOption(flag)) {
                ArrayList<String> values = result.matchedOption(flag).getValue();
                // filters is keyed by category, so each category holds at most one PathFilter,
                // carrying every value given for that option.
                m.filters.put(type, new CreateCases.PathFilter(include, values));
            }
        }

        // 0 selects SAME and is also the default when the option is absent; 1 selects UNION and 2
        // selects ANY. Any other number leaves roomRule as CreateCases set it.
        int ruleNo = result.matchedOptionValue("--room_rule", 0);
        if (0 == ruleNo) {
            m.roomRule = CreateCases.RoomRule.SAME;
        } else if (1 == ruleNo) {
            m.roomRule = CreateCases.RoomRule.UNION;
        } else if (2 == ruleNo) {
            m.roomRule = CreateCases.RoomRule.ANY;
        }

        String profExpr = result.matchedOptionValue("--profiles", "");
        // An absent or empty --profiles leaves profRng untouched. Otherwise the whole PROFSPEC
        // string, such as 50/"slow":45/"very fast", goes to ProfileRng.parse.
        if (!"".equals(profExpr)) {
            m.profRng = CreateCases.ProfileRng.parse(profExpr);
        }

        // A bare flag: its presence alone switches positions to UNIFORM.
        if (result.hasMatchedOption("--uniform_dist")) {
            m.distPosRule = CreateCases.DistPos.UNIFORM;
        }

        // The value is null when the option is absent, and it is assigned either way.
        File installFolder = result.matchedOptionValue("--install-folder", null);
        m.installFolderOverride = installFolder;

        // Without --rseed the current time in milliseconds seeds the run, so two runs differ
        // unless a seed is given.
        Long rseed = result.matchedOptionValue("--rseed", System.currentTimeMillis());
        m.d_rseed = rseed;

        // Only IOException and ClassNotFoundException become exit code 1 here. Any other exception
        // leaves run and is handled inside picocli's execute.
        try {
            m.generate();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return 1;
        }
        return 0;
    }

    public static void main(String[] args) {
        // Installs Jansi's console streams so ANSI codes in picocli's help output render on
        // consoles that need it.
        AnsiConsole.systemInstall();
        // mixinStandardHelpOptions adds the usual help and version options, which
        // executeHelpRequest in run answers.
        CommandLine.Model.CommandSpec spec = CommandLine.Model.CommandSpec.create()
                .name("montecarlo").version("2024.2.1224")
                .mixinStandardHelpOptions(true);
        // Usage text passes through intl, and the footer's empty strings print as blank lines
        // between the notes.
        spec.usageMessage()
                .descriptionHeading("%n")
                .description(intl("Create variations of a pathfinder model.%n"))
                .optionListHeading("%n" + intl("Options:") + "%n")
                .parameterListHeading(intl("Required Parameters:") + "%n")
                .footerHeading("%n" + intl("Notes:") + "%n")
                .footer("",
                        intl("* When combining includes and excludes in the same command, includes are always " +
                                "processed first, followed by excludes. In addition, exclusion filter " +
                                "categories are processed in order from less specific to more " +
                                "specific (e.g. --include is processed before --include_pos)."),
                        "",
                        intl("* Multiple paths can be specified for each include or exclude" +
                                "option, but they must be listed separately. Use the option name" +
                                "for each one."),
                        "",
                        intl("* PATHSPEC arguments will match an occupant if it matches ANY part " +
                                "of that occupant's path."),
                        ""
                );

        // Positionals are numbered in the order they are added: PTHFILE, then N, then the optional
        // SCENARIOS list that run reads.
        spec.addPositional(CommandLine.Model.PositionalParamSpec.builder()
                .required(true)
                .paramLabel(intl("PTHFILE"))
                .type(File.class)
                .description(intl("Input PTH file to process (will not be changed)"))
                .build());
        spec.addPositional(CommandLine.Model.PositionalParamSpec.builder()
                .required(true)
                .paramLabel(intl("N"))
                .type(Integer.class)
                .description(intl("Number of cases to generate"))
                .build());
        spec.addPositional(CommandLine.Model.PositionalParamSpec.builder()
                .paramLabel(intl("SCENARIOS"))
                .type(List.class)
                .auxiliaryTypes(String.class)
                .description(intl("Scenarios to generate cases for"))
                .build());

        // Each include or exclude option is list-typed. Repeating it gathers one PATHSPEC per
        // occurrence into the list that run copies into a PathFilter.
        spec.addOption(CommandLine.Model.OptionSpec.builder("--include")
                .paramLabel(intl("PATHSPEC"))
                .type(ArrayList.class)
                .description(intl("Randomize position and properties of agents matched by PATHSPEC"))
                .build());
        spec.addOption(CommandLine.Model.OptionSpec.builder("--include_pos")
                .paramLabel(intl("PATHSPEC"))
                .type(ArrayList.class)
                .description(intl("Randomize positions of agents matched by PATHSPEC"))
                .build());
        spec.addOption(CommandLine.Model.OptionSpec.builder("--include_props")
                .paramLabel(intl("PATHSPEC"))
                .type(ArrayList.class)
                .description(intl("Randomize properties of agents matched by PATHSPEC"))
                .build());
        spec.addOption(CommandLine.Model.OptionSpec.builder("--include_profs")
                .paramLabel(intl("PATHSPEC"))
                .type(ArrayList.class)
                .description(intl("Randomize profiles of agents matched by PATHSPEC"))
                .build());

        spec.addOption(CommandLine.Model.OptionSpec.builder("--exclude")
                .paramLabel(intl("PATHSPEC"))
                .type(ArrayList.class)
                .description(intl("Do not randomize position and properties of agents matched by PATHSPEC"))
                .build());
        spec.addOption(CommandLine.Model.OptionSpec.builder("--exclude_pos")
                .paramLabel(intl("PATHSPEC"))
                .type(ArrayList.class)
                .description(intl("Do not randomize position of agents matched by PATHSPEC"))
                .build());
        spec.addOption(CommandLine.Model.OptionSpec.builder("--exclude_props")
                .paramLabel(intl("PATHSPEC"))
                .type(ArrayList.class)
                .description(intl("Do not randomize properties of agents matched by PATHSPEC"))
                .build());
        spec.addOption(CommandLine.Model.OptionSpec.builder("--exclude_profs")
                .paramLabel(intl("PATHSPEC"))
                .type(ArrayList.class)
                .description(intl("Do not randomize profiles of agents matched by PATHSPEC"))
                .build());

        // run reads this as an int, and the numbers listed here map to SAME, UNION and ANY.
        spec.addOption(CommandLine.Model.OptionSpec.builder("--room_rule")
                .paramLabel(intl("n"))
                .type(Integer.class)
                .description(intl(
                        "When randomizing position, this parameter controls which rooms an occupant" +
                                " is eligible to occupy. Room selection rule options (n):%n" +
                                "  0 - (default) Current room only%n" +
                                "  1 - Any room containing a position randomized occupant%n" +
                                "  2 - Any non-disabled, occupiable room%n"))
                .build());
        spec.addOption(CommandLine.Model.OptionSpec.builder("--profiles")
                .paramLabel(intl("PROFSPEC"))
                .type(String.class)
                .description(intl(
                        "When randomizing profiles, this parameter controls the probability of each" +
                                " profile being assigned to an occupant. Be default, no occupant " +
                                "profiles will be changed.%n" +
                                "Example PROFSPEC:%n%n" +
                                "  50/\"slow\":45/\"very fast\"%n%n" +
                                "Gives:%n" +
                                "  50%% use profile named \"slow\"%n" +
                                "  45%% use profile named \"very fast\"%n" +
                                "   5%% (unassigned) no change to profile%n"))
                .build());

        // No type is given, so picocli treats it as a boolean flag that takes no value.
        spec.addOption(CommandLine.Model.OptionSpec.builder("--uniform_dist")
                .description(intl("Change the position distribution from random (default) to " +
                        " uniform."))
                .build());

        spec.addOption(CommandLine.Model.OptionSpec.builder("--install-folder")
                .paramLabel(intl("FOLDER"))
                .type(File.class)
                .description(intl("Override default install folder search when generating BAT files."))
                .build());

        // Parsed as a long; run falls back to the current time when it is absent.
        spec.addOption(CommandLine.Model.OptionSpec.builder("--rseed")
                .paramLabel(intl("S"))
                .type(long.class)
                .description(intl("Specify a random seed."))
                .build());

        CommandLine cmd = new CommandLine(spec);
        // Option names match case-insensitively and unknown arguments are rejected. Giving a
        // single-valued option twice is an error rather than the last value winning.
        cmd.setOptionsCaseInsensitive(true);
        cmd.setUnmatchedArgumentsAllowed(false);
        cmd.setOverwrittenOptionsAllowed(false);

        // Replaces the default execution so run receives the parse result. execute returns run's
        // value, or picocli's own code on a parse error, and that becomes the process exit status.
        cmd.setExecutionStrategy((result) -> run(result));
        System.exit(cmd.execute(args));
    }
}
