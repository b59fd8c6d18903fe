// Rewrites an AAR built on the old support library to AndroidX (run as a single-file program by android.sh).
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.util.Set;

public class Jetify {
    public static void main(String[] args) {
        // Uses Jetifier's bundled default config.
        Processor p = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null);
        // args[0] is the input and args[1] the output; both must be given or main throws.
        p.transform(Set.of(new FileMapping(new File(args[0]), new File(args[1]))), false);
    }
}
