package com.garrobex.blackberrylauncher.colorfilter;

import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;

import com.garrobex.common.Logger;

import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 *  Transforms the color space of an icon by providing RGBA and RGB based image filters.
 *
 *  Currently only a few simple color transformation operations are supported as image filters.
 *
 */
public class IconTransformer {
    /**
     * Pixel capacity of every scratch buffer a ColorProgram allocates when it is constructed.
     * Larger icons are returned unchanged by applyProgram.
     */
    private static int maxPixels = 19600;

    /**
     * Alpha-weighted mean of the per-pixel RGB average. Two pixels with alpha 255 and average 100,
     * and alpha 0 and average 200, give 255*100/255 = 100, so fully transparent pixels do not
     * count.
     */
    private static float weightedMean(float[][] channels, int numPixels) {
        //calculate weighted mean of rgb channels (plane 0 is alpha, 1..3 are R, G, B)
        double mean = 0.0f;
        double totalAlpha = 0.0f;
        for (int i = 0; i < numPixels; i++) {
            mean += channels[0][i] * (channels[1][i] + channels[2][i] + channels[3][i]) / 3.0f;
            totalAlpha += channels[0][i];
        }
        // If every alpha is 0, or numPixels is 0, this is 0/0 and returns NaN.
        return (float)(mean / totalAlpha);
    }

    /**
     * Create a new bitmap from a bitmap, applying the instructions of a program to each pixel.
     * @param image a bitmap to be processed
     * @param cPro a structure of pre-allocated memory and instructions needed to perform
     *                     the transaction.
     * @return a new bitmap after the color transform
     */
    static Bitmap applyProgram(Bitmap image, ColorProgram cPro) {
        // Without a program the same bitmap object is returned, not a copy.
        if(cPro == null) {
            return image;
        }

        List<Instruction> program = cPro.instructions;

        int iconWidth = image.getWidth();
        int iconHeight = image.getHeight();
        int numPixels = iconHeight * iconWidth;
        // The ColorProgram buffers hold maxPixels entries, as it was when the program was built,
        // so anything larger is refused before it touches them.
        if(numPixels > cPro.pixels.length) {
            Logger.errorMessage("icon_bitmap size exceeded expected limit. Width: " + iconWidth + " Height: " + iconHeight);
            return image;
        }

        int[] icon_pixels = cPro.pixels;

        float [][] planes = cPro.channelPlanes;
        float [][] aux_planes = cPro.auxPlanes;
        float [][] output_planes = cPro.outputPlanes;

        float [] mean = cPro.meanPlane;
        float [] aux_mean = cPro.meanPlaneAux;
        float [] output_mean = cPro.meanPlaneOut;

        // Stride equals width, so the rows are packed one after another into the first numPixels
        // entries.
        image.getPixels(icon_pixels, 0, iconWidth, 0, 0, iconWidth, iconHeight);

        // Unpack ARGB into planes 0..3 (A, R, G, B), each holding values 0..255. Only the input
        // planes are filled here. Aux and output planes keep whatever the previous call on this
        // ColorProgram left, and start as all zeros, so output alpha is 0 unless the program
        // writes OA.
        for (int i = 0; i < numPixels; i++) {
            planes[3][i] = (float) (icon_pixels[i] & 0xFF);
            planes[2][i] = (float) ((icon_pixels[i] >> 8) & 0xFF);
            planes[1][i] = (float) ((icon_pixels[i] >> 16) & 0xFF);
            planes[0][i] = (float) ((icon_pixels[i] >> 24) & 0xFF);
        }

        // used as Vector or Scalar operand.
        // if Vector, the actual vector object will be accessed directly
        @SuppressWarnings("FieldCanBeLocal")
        float [] vector = null;
        // Not reset per instruction. It always comes from planeSet 1 or 2, which are the only sets
        // parseInstruction produces.
        float [] outputVector = null;
        float scalar = 0;

        // Cached mean operands.
        boolean mean0Computed = false;
        boolean meanAuxComputed = false;
        boolean meanOutputComputed = false;
        float meanScalar = 0;
        float auxMeanScalar = 0;
        float outputMeanScalar = 0;

        // Cached per-pixel average operands.
        boolean average0Computed = false;
        boolean averageAuxComputed = false;
        boolean averageOutputComputed = false;


        // execute loop
        for (Instruction inst: program) {

            // op 0 is a no-op
            if(inst.op == 0) {
                continue;
            }

            // Handle Scalar source (mean of a plane set)
            if(inst.source == 0) {
                // Nothing ever writes the input planes, so their mean is computed at most once per
                // call.
                switch(inst.channel) {
                    case 0:
                        if(!mean0Computed) {
                            meanScalar = weightedMean(planes, numPixels);
                            mean0Computed = true;
                        }
                        scalar = meanScalar;
                        break;
                    case 1:
                        if(!meanAuxComputed) {
                            auxMeanScalar = weightedMean(aux_planes, numPixels);
                            meanAuxComputed = true;
                        }
                        scalar = auxMeanScalar;
                        break;
                    case 2:
                        if(!meanOutputComputed) {
                            outputMeanScalar = weightedMean(output_planes, numPixels);
                            meanOutputComputed = true;
                        }
                        scalar = outputMeanScalar;
                        break;
                }
            }

            // Handle Vector source (per-pixel average of the RGB planes)
            if(inst.source == 1) {
                switch(inst.channel) {
                    case 0:
                        if(!average0Computed) {
                            averageChannels(mean, planes, numPixels);
                            average0Computed = true;
                        }
                        vector = mean;
                        break;
                    case 1:
                        if(!averageAuxComputed) {
                            averageChannels(aux_mean, aux_planes, numPixels);
                            averageAuxComputed = true;
                        }
                        vector = aux_mean;
                        break;
                    case 2:
                        if(!averageOutputComputed) {
                            averageChannels(output_mean, output_planes, numPixels);
                            averageOutputComputed = true;
                        }
                        vector = output_mean;
                        break;
                }
            }

            // Handle pointer to vector source
            if(inst.source == 2) {
                switch (inst.channel) {
                    case 0:
                        // Direct reference to the plane, not a copy, so writing to the same plane
                        // it reads is done in place.
                        vector = planes[inst.channelIndex];
                        break;
                    case 1:
                        vector = aux_planes[inst.channelIndex];
                        break;
                    case 2:
                        vector = output_planes[inst.channelIndex];
                        break;
                }
            }


            // Handle Scalar source (constant)
            if(inst.source == 3) {
                scalar = inst.constant;
            }

            // Handle output vector
            if(inst.planeSet == 1) {
                outputVector = aux_planes[inst.planeIndex];
            }
            if(inst.planeSet == 2) {
                outputVector = output_planes[inst.planeIndex];
            }

            switch (inst.op) {
                case 1: // write
                    if((inst.source == 3) || (inst.source == 0)) {
                        // Arrays.fill covers the whole buffer, not just numPixels. Entries past
                        // numPixels are never read back.
                        Arrays.fill(outputVector, scalar);
                    }
                    if((inst.source == 2) || (inst.source == 1)) {
                        // Copies numPixels entries only.
                        System.arraycopy(vector, 0, outputVector, 0, numPixels);
                    }
                    break;
                case 2: // multiply
                    if((inst.source == 3) || (inst.source == 0)) {
                        for (int i = 0; i < numPixels; i++) {
                            outputVector[i] = outputVector[i] * scalar;
                        }
                    }
                    if((inst.source == 2) || (inst.source == 1)) {
                        for (int i = 0; i < numPixels; i++) {
                            outputVector[i] = outputVector[i] * vector[i];
                        }
                    }
                    break;
                case 3: // divide
                    if((inst.source == 3) || (inst.source == 0)) {
                        // Multiplies by the reciprocal. scalar is reassigned from the cache or the
                        // constant on every instruction, so the inverted value never leaks into
                        // the next one. A zero divisor gives Infinity or NaN, which the final
                        // clamp turns into 255 or 0.
                        scalar = 1.0f / scalar;
                        for (int i = 0; i < numPixels; i++) {
                            outputVector[i] = outputVector[i] * scalar;
                        }
                    }
                    if((inst.source == 2) || (inst.source == 1)) {
                        for (int i = 0; i < numPixels; i++) {
                            outputVector[i] = outputVector[i] / vector[i];
                        }
                    }
                    break;
                case 4: // add
                    if((inst.source == 3) || (inst.source == 0)) {
                        for (int i = 0; i < numPixels; i++) {
                            outputVector[i] = outputVector[i] + scalar;
                        }
                    }
                    if((inst.source == 2) || (inst.source == 1)) {
                        for (int i = 0; i < numPixels; i++) {
                            outputVector[i] = outputVector[i] + vector[i];
                        }
                    }
                    break;
                case 5: // subtract
                    if((inst.source == 3) || (inst.source == 0)) {
                        for (int i = 0; i < numPixels; i++) {
                            outputVector[i] = outputVector[i] - scalar;
                        }
                    }
                    if((inst.source == 2) || (inst.source == 1)) {
                        for (int i = 0; i < numPixels; i++) {
                            outputVector[i] = outputVector[i] - vector[i];
                        }
                    }
                    break;
                default:
                    break;
            }

            // Clear the cached operands if we write on top of them
            switch (inst.planeSet) {
                // Invalidation runs after the op. An instruction that reads the mean or average of
                // a set and writes into that same set therefore uses the value from before its own
                // write.
                case 1:
                    meanAuxComputed = false;
                    averageAuxComputed = false;
                    break;
                case 2:
                    meanOutputComputed = false;
                    averageOutputComputed = false;
                    break;
            }
        }

        for (int i = 0; i < numPixels; i++) {
            // The cast truncates toward zero, so 127.9 becomes 127. NaN becomes 0, and Infinity
            // becomes Integer.MAX_VALUE before clamping.
            int a_int = (int) output_planes[0][i];
            int r_int = (int) output_planes[1][i];
            int g_int = (int) output_planes[2][i];
            int b_int = (int) output_planes[3][i];

            if (a_int > 255) {a_int = 255;} else if (a_int < 0) {a_int = 0;}
            if (r_int > 255) {r_int = 255;} else if (r_int < 0) {r_int = 0;}
            if (g_int > 255) {g_int = 255;} else if (g_int < 0) {g_int = 0;}
            if (b_int > 255) {b_int = 255;} else if (b_int < 0) {b_int = 0;}

            // Repack as ARGB. a=255, r=16, g=32, b=64 gives 0xFF102040.
            icon_pixels[i] =
                    (((((a_int << 8) | r_int) << 8) | g_int) << 8) |
                            b_int;
        }
        // Keeps the source bitmap's config, and uses ARGB_8888 when the source reports none.
        return Bitmap.createBitmap(icon_pixels, iconWidth, iconHeight, image.getConfig() == null ? Bitmap.Config.ARGB_8888 : image.getConfig());
    }

    /**
     * Parses an XML document to create the instructions for applying a color filter to an icon.
     * Every "exec" tag with exactly three attributes (output, op, operand) becomes one Instruction.
     * @param parser A parser to parse the XML with.
     * @return The parsed ColorProgram, or null if the document could not be read.
     */
    static ColorProgram parseProgram(XmlResourceParser parser) {
        List<Instruction> retval = new LinkedList<>();
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    // Attributes are taken by position, not by name, so they must appear in the
                    // order output, op, operand. Tags with any other attribute count are ignored.
                    if ((parser.getName().compareTo("exec") == 0) && (parser.getAttributeCount() == 3)) {
                        Instruction parsed = parseInstruction(parser.getAttributeValue(0), parser.getAttributeValue(1), parser.getAttributeValue(2));
                        if (parsed != null) {
                            retval.add(parsed);
                        }
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            // Any parse or I/O error discards the whole program. A null program makes applyProgram
            // return the icon unchanged.
            return null;
        }

        // Buffers are sized from maxPixels now, so setBufferSize must run before parsing for the
        // new size to apply.
        return new ColorProgram(retval);
    }

    // Helper function for turning a triplet of {Output, Op, Operand} into a single Instruction.
    // Parsing stops at the first invalid part and keeps what was parsed so far;
    // an unknown op leaves the instruction as a no-op.
    private static Instruction parseInstruction(String output, String Op, String operand) {
        // Fields not reached before a failure keep these defaults.
        int op = 0;
        int planeSet = 2;
        int planeIndex = 0;
        int channel = 0;
        int source = 2;
        int channelIndex = 0;
        float constant = 0;

        try {
            // Only the first character counts, so "W" and "Write" both mean write. An empty string
            // throws and leaves op 0, a no-op.
            switch (Op.charAt(0)) {
                case 'W':
                    op = 1;
                    break;
                case 'M':
                    op = 2;
                    break;
                case 'D':
                    op = 3;
                    break;
                case 'A':
                    op = 4;
                    break;
                case 'S':
                    op = 5;
                    break;
                default:
                    throw new Exception();
            }
            // Output names a plane set and a plane, such as "OR" for output red or "BG" for aux
            // green.
            switch (output.charAt(0)) {
                case 'O':
                    planeSet = 2;
                    break;
                case 'B':
                    planeSet = 1;
                    break;
                default:
                    throw new Exception();
            }
            switch (output.charAt(1)) {
                case 'A':
                    planeIndex = 0;
                    break;
                case 'R':
                    planeIndex = 1;
                    break;
                case 'G':
                    planeIndex = 2;
                    break;
                case 'B':
                    planeIndex = 3;
                    break;
                default:
                    throw new Exception();
            }
            boolean isScalar = false;
            switch (operand.charAt(0)) {
                case 'I':
                    channel = 0;
                    source = 2;
                    break;
                case 'O':
                    channel = 2;
                    source = 2;
                    break;
                case 'B':
                    channel = 1;
                    source = 2;
                    break;
                default:
                    // assume it is a number.
                    constant = Float.parseFloat(operand);
                    source = 3;
                    isScalar = true;
                    break;
            }

            if(!isScalar) {
                // A one-character operand like "I" throws here.
                switch (operand.charAt(1)) {
                    case 'A':
                        channelIndex = 0;
                        break;
                    case 'R':
                        channelIndex = 1;
                        break;
                    case 'G':
                        channelIndex = 2;
                        break;
                    case 'B':
                        channelIndex = 3;
                        break;
                    case 'H':
                        // mean of the operand plane set
                        source = 0;
                        break;
                    case 'I':
                        // per-pixel average of the operand plane set
                        source = 1;
                        break;
                    default:
                        throw new Exception();
                }
            }
        } catch (Exception e) {
            // keep the fields parsed before the failure
        }

        // Never returns null.
        return new Instruction(op, planeSet, planeIndex, channel, source, channelIndex, constant);
    }

    static void setBufferSize(int x, int y) {
        // 140 by 140 gives 19600. ColorPrograms that already exist keep their old buffer size.
        maxPixels = x * y;
        Logger.infoMessage("Set buffer size to: " + maxPixels);
    }

    /**
     * Plain, unweighted average that ignores alpha. (30, 60, 90) gives 60.
     */
    private static void averageChannels(float [] average, float [][] channels, int count) {
        for(int i=0; i<count; i++) {
            average[i] = (channels[1][i] + channels[2][i] + channels[3][i])/3.0f;
        }
    }

    /**
     *  Class to hold a "program" (i.e. a list of Instructions to execute) all of the scratch
     *  memory (bitmaps and mean planes) used to execute the instructions, and flags.
     *
     *  Note that the flags do NOT specify if a given instruction's flags are being set or
     *  reset. It only indicates if a given instruction's flag is being referenced.
     */
    static class ColorProgram {
        final List<Instruction> instructions;
        final int [] pixels;
        final float [][] channelPlanes;
        final float [][] outputPlanes;
        final float [][] auxPlanes;
        final float [] meanPlane;
        final float [] meanPlaneAux;
        final float [] meanPlaneOut;
        final BufferFlags flags;


        /**
         * The buffers are reused by every applyProgram call on this object, so calls on one
         * ColorProgram must not overlap.
         */
        ColorProgram (List<Instruction> instructions) {
            this.instructions = instructions;
            flags = new BufferFlags(instructions);

            pixels = new int[maxPixels];
            channelPlanes = (float[][]) Array.newInstance(float.class, 4, maxPixels);
            outputPlanes = (float[][]) Array.newInstance(float.class, 4, maxPixels);
            // Aux planes and mean planes exist only when some instruction needs them. Otherwise
            // they stay null, and applyProgram reaches them only through such instructions.
            if(flags.usesAuxPlanes) {
                auxPlanes = (float[][]) Array.newInstance(float.class, 4, maxPixels);
            } else {
                auxPlanes = null;
            }
            if(flags.usesMean0) {
                meanPlane = new float[maxPixels];
            } else {
                meanPlane = null;
            }
            if(flags.usesMean1) {
                meanPlaneAux = new float[maxPixels];
            } else {
                meanPlaneAux = null;
            }
            if(flags.usesMean2) {
                meanPlaneOut = new float[maxPixels];
            } else {
                meanPlaneOut = null;
            }
        }
    }

    /**
     *  Class to pass along flags to IconTransformer.applyProgram telling it what color spaces
     *  and bitmaps will be used.
     */
    static class BufferFlags {
        final boolean usesAuxPlanes;
        final boolean usesMean0;
        final boolean usesMean1;
        final boolean usesMean2;

        BufferFlags(List<Instruction> program) {
            boolean usesAuxPlanes = false;
            boolean usesMean0 = false;
            boolean usesMean1 = false;
            boolean usesMean2 = false;

            for(Instruction inst: program) {
                // No-ops are skipped by applyProgram before any operand is looked up, so they need
                // no buffers.
                if (inst.op == 0) {
                    continue;
                }
                if ((inst.channel == 1) || (inst.planeSet == 1)) {
                    usesAuxPlanes = true;
                }
                // Only source 1 needs a mean plane. Source 0 reduces to a single float.
                if (inst.source == 1) {
                    switch (inst.channel) {
                        case 0:
                            usesMean0 = true;
                            break;
                        case 1:
                            usesMean1 = true;
                            break;
                        case 2:
                            usesMean2 = true;
                            break;
                        default:
                            // unknown channel
                    }
                }
            }
            this.usesAuxPlanes = usesAuxPlanes;
            this.usesMean0 = usesMean0;
            this.usesMean1 = usesMean1;
            this.usesMean2 = usesMean2;
        }
    }

    /**
     *  Class to encapsulate an instruction to transform an icon. An Instruction writes an operand
     *  or applies one of the four basic operations with it, and saves the result into a plane.
     */
    static class Instruction {
        // int op: 0 no-op, 1 write, 2 *, 3 /, 4 +, 5 -
        final int op;
        // Which plane (A, R, G, B) of the plane set receives the result
        final int planeIndex;
        // Which plane set (1 Aux or 2 Output) to modify
        final int planeSet;
        // Which operand set (0 Input, 1 Aux, or 2 Output) to use
        final int channel;
        // Which plane in the operand set (A, R, G, or B)
        final int channelIndex;
        // 0 mean of the operand set, 1 per-pixel RGB average, 2 single plane, 3 constant
        final int source;
        /**
         * Read only when source is 3.
         */
        final float constant;

        Instruction(int op, int planeSet, int planeIndex, int channel, int source, int channelIndex, float constant) {
            this.op = op;
            this.planeSet = planeSet;
            this.planeIndex = planeIndex;
            this.channel = channel;
            this.source = source;
            this.channelIndex = channelIndex;
            this.constant = constant;
        }
    }
}
