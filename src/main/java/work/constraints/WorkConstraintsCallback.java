/*
 * Callback pair, each method receiving a raw list of work specs.
 */
package work.constraints;

import java.util.ArrayList;
import java.util.List;

public interface WorkConstraintsCallback {

    void onWorkConstrained(List workSpecs);

    void onWorkUnconstrained(ArrayList workSpecs);
}
