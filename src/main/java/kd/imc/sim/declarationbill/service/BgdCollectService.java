/*
 * Contract for collecting declaration bills: it takes a collection request DTO and returns a
 * collection response.
 */
package kd.imc.sim.declarationbill.service;

import kd.imc.sim.common.dto.bgd.response.BgdCollectResponse;
import kd.imc.sim.common.dto.bgd.service.BgdCollectDTO;

/**
 * 报关单采集
 */
public interface BgdCollectService {

    BgdCollectResponse collect(BgdCollectDTO collectDTO);
}
