package host;

import com.alibaba.fastjson.JSON;

/** Shared test fixture: runs a scenario (in the runner's format) through the host stand-in and hands back its views. */
public final class Fixture {
    private Fixture() {
    }

    /** Runs the scenario and returns the view it opened first. */
    public static HostView run(String scenarioJson) {
        HostRunner.run(JSON.parseObject(scenarioJson));
        return HostView.PAGES.values().iterator().next();
    }

    /** The most recently opened view of a form id that is still open. */
    public static HostView open(String formId) {
        return HostRunner.latest(formId);
    }
}
