// Stand-in of the Kingdee platform (kd.bos): where a bill's workflow process stands: the current node and its participant.
package kd.bos.workflow.api;

public class BizProcessStatus {

    private final String currentNodeName;
    private final String participantName;

    public BizProcessStatus(String currentNodeName, String participantName) {
        this.currentNodeName = currentNodeName;
        this.participantName = participantName;
    }

    public String getCurrentNodeName() {
        return currentNodeName;
    }

    public String getParticipantName() {
        return participantName;
    }
}
