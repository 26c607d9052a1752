/*
 * Maps each device command and its replies to a one-byte code returned by getCode. Each request is
 * followed by its result constants, which take the next codes, so a request and its answers form a
 * consecutive run.
 */
package cn.dalbenor.da.model;

public enum DeviceCommand {
    CC_HoldConnection((byte) (0)),
    CC_HoldConnectionResult_Accept((byte) (1)),
    CC_HoldConnectionResult_Reject((byte) (2)),
    CC_DisableAlert((byte) (3)),
    CC_DisableAlertResult_Succeed((byte) (4)),
    CC_EnableAlert((byte) (5)),
    CC_EnableAlertResult_Succeed((byte) (6)),
    CC_FetchAlertRecording((byte) (7)),
    CC_FetchAlertRecordingResult((byte) (8)),
    CC_SetAlertSensitivity((byte) (9)),
    CC_SetAlertSensitivityResult_Succeed((byte) (10)),
    CC_SetAlertSensitivityResult_Failed((byte) (11)),

    /**
     * Codes 12 and 13 are not assigned; the group ID commands resume at 14.
     */
    CC_SetGroupID((byte) (14)),
    CC_SetGroupIDResult_Done((byte) (15)),
    CC_GetGroupID((byte) (16)),
    CC_GetGroupIDResult((byte) (17)),

    CC_SetTimeIntervalForCheckingDistance((byte) (18)),
    CC_SetTimeIntervalForCheckingDistanceResult((byte) (19)),
    CC_GetTimeIntervalForCheckingDistance((byte) (20)),
    CC_GetTimeIntervalForCheckingDistanceResult((byte) (21)),;
    private byte code = 0;

    DeviceCommand(byte c) {
        code = c;
    }

    public byte getCode() {
        return code;
    }
}
