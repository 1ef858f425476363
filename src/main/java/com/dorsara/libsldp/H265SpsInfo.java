/*
 * Reads the displayed picture width and height from an H.265 sequence parameter set NAL unit.
 * getSpsInfo checks the two-byte NAL header is type 33 with a nonzero temporal id, then either
 * reads the payload directly or first converts a copy with H264SpsInfo.h264_nal_2_rbsp when
 * h264_nal_equal_rbsp reports a difference. h265_seq_parameter_set_rbsp skips profile, tier and
 * level through profile_tier_level and reads only up to the conformance window, subtracting its
 * cropping from the coded size. A read past the end returns null.
 */
package com.dorsara.libsldp;

import java.nio.ByteBuffer;

class H265SpsInfo {
    int width = 0;
    int height = 0;

    /**
     * Skips profile_tier_level; the 96 bits are the general profile and level fields whose values
     * are not needed here.
     */
    static private  boolean profile_tier_level(BitStreamReader bs, int max_sub_layers_minus1) throws BitStreamReader.BitStreamReaderException {
        // General profile (88 bits) and general level (8 bits) together are 12 bytes.
        bs.skip(12 * 8);
        if (0 == max_sub_layers_minus1) {
            return true;
        }

        int[] sub_layer_profile_present_flag = new int[8];
        int[] sub_layer_level_present_flag = new int[8];

        for (int i = 0; i < max_sub_layers_minus1; ++i) {
            sub_layer_profile_present_flag[i] = bs.read_1_bit();
            sub_layer_level_present_flag[i] = bs.read_1_bit();
        }

        if (max_sub_layers_minus1 > 0) {
            // Two reserved bits are skipped for each of the 8 slots not used by a sub-layer, so
            // flags plus padding always total 16 bits; for max_sub_layers_minus1 = 2 that is 4
            // flag bits plus 6 x 2 padding bits.
            for (int i = max_sub_layers_minus1; i < 8; ++i) {
                bs.skip(2);
            }
        }

        for (int i = 0; i < max_sub_layers_minus1; ++i) {
            if (sub_layer_profile_present_flag[i] != 0) {
                // Each sub-layer profile takes 88 bits and each sub-layer level 8 bits, present
                // only when its flag is set.
                bs.skip(88);
            }
            if (sub_layer_level_present_flag[i] != 0) {
                bs.skip(8);
            }
        }
        return true;
    }

    static private H265SpsInfo h265_seq_parameter_set_rbsp(BitStreamReader bs) throws BitStreamReader.BitStreamReaderException {
        int sps_max_sub_layers_minus1;
        int sps_video_parameter_set_id = bs.read_u8();
        // This first byte holds a 4-bit parameter-set id, the 3-bit sub-layer count minus one in
        // bits 1 to 3, and a nesting flag in bit 0.
        sps_max_sub_layers_minus1 = ((sps_video_parameter_set_id >> 1) & 0x07);

        boolean profile_tier_level_success = profile_tier_level(bs, sps_max_sub_layers_minus1);
        if (!profile_tier_level_success) {
            return null;
        }
        int sps_id = bs.read_ue();
        int chroma_format_idc = bs.read_ue();
        int separate_colour_plane_flag = 0;
        if (3 == chroma_format_idc) {
            separate_colour_plane_flag = bs.read_1_bit();
        }
        int SubWidthC = 1;
        int SubHeightC = 1;
        // Chroma sampling scales the cropping offsets: 4:2:0 (idc 1) uses 2 and 2, 4:2:2 (idc 2)
        // uses 2 and 1, monochrome and 4:4:4 use 1 and 1.
        if (1 == chroma_format_idc || 2 == chroma_format_idc) {
            SubWidthC = 2;
        }
        if (1 == chroma_format_idc) {
            SubHeightC = 2;
        }
        int pic_width_in_luma_samples = bs.read_ue();
        int pic_height_in_luma_samples = bs.read_ue();
        int conformance_window_flag = bs.read_1_bit();
        int conf_win_left_offset = 0;
        int conf_win_right_offset = 0;
        int conf_win_top_offset = 0;
        int conf_win_bottom_offset = 0;
        if (conformance_window_flag != 0) {
            conf_win_left_offset = bs.read_ue();
            conf_win_right_offset = bs.read_ue();
            conf_win_top_offset = bs.read_ue();
            conf_win_bottom_offset = bs.read_ue();
        }
        H265SpsInfo spsInfo = new H265SpsInfo();
        // Example: 1920x1088 coded 4:2:0 with a bottom offset of 4 gives 1920 wide and 1088 - 4 x
        // 2 = 1080 high.
        spsInfo.width = pic_width_in_luma_samples - ((conf_win_left_offset + conf_win_right_offset) * SubWidthC);
        spsInfo.height = pic_height_in_luma_samples - ((conf_win_top_offset + conf_win_bottom_offset) * SubHeightC);
        return spsInfo;
    }

    static H265SpsInfo getSpsInfo(byte[] buffer, int len) {
        try {
            BitStreamReader bs = new BitStreamReader(buffer, len);
            int header_byte = bs.read_u8();
            // nuh_temporal_id_plus1 must not be zero
            if ((bs.read_u8() & 0x07) == 0) {
                return null;
            }
            // The NAL unit type sits in bits 1 to 6 of the first header byte; 33 is the sequence
            // parameter set.
            int header_type = (header_byte & 0x7e) >> 1;
            if (header_type != 33) {
                return null;
            }

            // skip the two-byte NAL unit header
            int remaining = len - 2;
            // In this branch bs is reused and is already positioned past the two header bytes.
            if (H264SpsInfo.h264_nal_equal_rbsp(buffer, 2, remaining)) {
                return h265_seq_parameter_set_rbsp(bs);
            } else {
                ByteBuffer rbsp = ByteBuffer.allocate(remaining);
                rbsp.put(buffer, 2, remaining);
                H264SpsInfo.h264_nal_2_rbsp(rbsp);
                // The new reader covers only the converted bytes, up to the buffer's position
                // after conversion.
                bs = new BitStreamReader(rbsp.array(), rbsp.position());
                return h265_seq_parameter_set_rbsp(bs);
            }
        } catch (BitStreamReader.BitStreamReaderException e) {
            return null;
        }
    }
}
