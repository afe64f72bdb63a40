package com.dorrerio.tsdb.handler;

import com.dorrerio.tsdb.dto.data.ResponseData;
import com.dorrerio.tsdb.dto.derivedViewExpression.DerivedViewExpressionReqDTO;
import com.dorrerio.tsdb.dto.derivedViewExpression.DerivedViewExpressionResDTO;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.util.TSDBUtils;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Decodes a derived expression reply: the derived spec as in the data reply (i32 group id, i16
 * metric id, u8 type, 1 pad, u8-length group, metric and path names), a u16-length formula, then
 * u8 variable count and per variable a u8-length name and a u16-length expression.
 */
public class DerivedViewExpResponseHandler {

  public DerivedViewExpressionResDTO createResponseDTO(DerivedViewExpressionReqDTO reqDTO, ByteBuffer repBuffer) throws TSDBException {
    DerivedViewExpressionResDTO res = new DerivedViewExpressionResDTO();
    return TSDBUtils.decode(repBuffer, res, reqDTO.getOpType(), "Derived Expression", bb -> {
      ResponseData spec = new ResponseData();
      new DataResponseHandler().parseDerivedSpecT(spec, bb, (short) 1);
      res.setDerivedSpec(spec.getDerivedResCtx());
      res.setFormula(TSDBUtils.readString(bb, bb.getShort() & 0xFFFF));
      Map<String, String> variables = new LinkedHashMap<>();
      for (int i = bb.get() & 0xFF; i > 0; i--)
        variables.put(TSDBUtils.readString(bb), TSDBUtils.readString(bb, bb.getShort() & 0xFFFF));
      res.setVariables(variables);
    });
  }
}
