/*
 * Defines a protocol buffers lite message, DataPacket, with nine optional fields: an encryption
 * flag, payload bytes, a destination address string and port, a packet type, two packet counters,
 * an acknowledgement flag and a 64-bit timestamp. It also defines DataPacket's mutable Builder.
 * Decoding goes through the static PARSER, which calls the stream constructor to read tags into
 * fields and set presence bits in bitField0_. Encoding goes through getSerializedSize and writeTo,
 * which emit only fields whose presence bit is set. The Builder keeps the same fields and bits and
 * copies them into a new message in buildPartial, and build also demands that encrypted and
 * packetType be present.
 */
package com.pelvara.awaaz;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;

public final class DataPacketProtos {
    private DataPacketProtos() {
    }

    /**
     * Does nothing, because the message declares no extensions to register.
     */
    public static void registerAllExtensions(ExtensionRegistryLite extensionRegistry) {
    }

    /**
     * Read-only view shared by DataPacket and its Builder, so code can read either one the same
     * way; a getX call returns the field's default whenever hasX is false.
     */
    public interface DataPacketOrBuilder extends MessageLiteOrBuilder {
        boolean getEncrypted();

        ByteString getData();

        String getDestinationIP();

        ByteString getDestinationIPBytes();

        int getDestinationPort();

        int getPacketType();

        int getPacketNumber();

        boolean getRequiresAck();

        int getVoicePacketNumber();

        long getTimestamp();

        boolean hasEncrypted();

        boolean hasData();

        boolean hasDestinationIP();

        boolean hasDestinationPort();

        boolean hasPacketType();

        boolean hasPacketNumber();

        boolean hasRequiresAck();

        boolean hasVoicePacketNumber();

        boolean hasTimestamp();
    }

    public static final class DataPacket extends GeneratedMessageLite implements DataPacketOrBuilder {
        /**
         * Wire field numbers. A tag is (field number << 3) | wire type, so field 1 as a varint
         * gives tag 8 and field 2 as length-delimited gives tag 18, which are the cases in the
         * parsing constructor's switch.
         */
        public static final int DATA_FIELD_NUMBER = 2;
        public static final int DESTINATIONIP_FIELD_NUMBER = 3;
        public static final int DESTINATIONPORT_FIELD_NUMBER = 4;
        public static final int ENCRYPTED_FIELD_NUMBER = 1;
        public static final int PACKETNUMBER_FIELD_NUMBER = 6;
        public static final int PACKETTYPE_FIELD_NUMBER = 5;
        public static final int REQUIRESACK_FIELD_NUMBER = 7;
        public static final int TIMESTAMP_FIELD_NUMBER = 9;
        public static final int VOICEPACKETNUMBER_FIELD_NUMBER = 8;
        /**
         * Shared parser behind every parseFrom and parseDelimitedFrom overload; parsePartialFrom
         * builds the message without checking required fields, and the AbstractParser wrappers
         * around it add that check.
         */
        public static Parser<DataPacket> PARSER = new AbstractParser<DataPacket>() {
            @Override
            public DataPacket parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new DataPacket(input, extensionRegistry);
            }
        };
        private static final long serialVersionUID = 0;
        /**
         * Shared empty message made with the no-init constructor; the static block below fills in
         * its defaults so its getters return false, empty bytes, an empty string and zeros.
         */
        private static final DataPacket defaultInstance = new DataPacket(true);
        /**
         * Cache for isInitialized: -1 means not yet computed, 0 means false, 1 means true.
         */
        private byte memoizedIsInitialized = -1;
        /**
         * Stays -1 until getSerializedSize computes the encoded byte count and stores it here.
         */
        private int memoizedSerializedSize = -1;
        /**
         * Presence bits, one per field in field-number order: 1 encrypted, 2 data, 4
         * destinationIP, 8 destinationPort, 16 packetType, 32 packetNumber, 64 requiresAck, 128
         * voicePacketNumber, 256 timestamp.
         */
        private int bitField0_;
        private boolean encrypted_;
        private ByteString data_;
        /**
         * Holds either a String or a ByteString; the two getters convert between the forms and
         * keep the converted one in this field.
         */
        private Object destinationIP_;
        private int destinationPort_;
        private int packetType_;
        private int packetNumber_;
        private boolean requiresAck_;
        private int voicePacketNumber_;
        private long timestamp_;

        static {
            defaultInstance.initFields();
        }

        /**
         * Called only by Builder.buildPartial, which then assigns every field and the presence
         * bits itself, so initFields is not run here.
         */
        private DataPacket(GeneratedMessageLite.Builder builder) {
            super(builder);
        }

        /**
         * Skips initFields; used only for defaultInstance, whose fields the static block sets
         * afterwards.
         */
        private DataPacket(boolean noInit) {
        }

        public static DataPacket getDefaultInstance() {
            return defaultInstance;
        }

        public DataPacket getDefaultInstanceForType() {
            return defaultInstance;
        }

        /**
         * Reads tag and value pairs until tag 0 (end of input) or until parseUnknownField returns
         * false. Each known tag sets its presence bit and overwrites the field, so a field that
         * appears twice keeps its last value. Tags it does not know are handed to
         * parseUnknownField, which consumes them.
         */
        private DataPacket(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            // Starts from the defaults so that fields missing from the input read the same as in
            // defaultInstance.
            initFields();
            boolean done = false;
            try {
                while (!done) {
                    try {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 8:
                                this.bitField0_ |= 1;
                                this.encrypted_ = input.readBool();
                                break;
                            case 18:
                                this.bitField0_ |= 2;
                                this.data_ = input.readBytes();
                                break;
                            case 26:
                                this.bitField0_ |= 4;
                                // Kept as raw bytes; UTF-8 decoding waits until getDestinationIP
                                // is called.
                                this.destinationIP_ = input.readBytes();
                                break;
                            case 32:
                                this.bitField0_ |= 8;
                                this.destinationPort_ = input.readInt32();
                                break;
                            case 40:
                                this.bitField0_ |= 16;
                                this.packetType_ = input.readInt32();
                                break;
                            case 48:
                                this.bitField0_ |= 32;
                                this.packetNumber_ = input.readInt32();
                                break;
                            case 56:
                                this.bitField0_ |= 64;
                                this.requiresAck_ = input.readBool();
                                break;
                            case 64:
                                this.bitField0_ |= 128;
                                this.voicePacketNumber_ = input.readInt32();
                                break;
                            case 72:
                                this.bitField0_ |= 256;
                                // Tag 72 is field 9 with varint wire type, (9 << 3) | 0.
                                this.timestamp_ = input.readInt64();
                                break;
                            default:
                                if (!parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true;
                                    break;
                                }
                                // The unknown field has been consumed, so the loop moves on to the
                                // next tag.
                                continue;
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Attaches the fields read so far, which lets Builder.mergeFrom still
                        // merge the partial message before the error propagates.
                        throw e.setUnfinishedMessage(this);
                    } catch (IOException e2) {
                        // Any other I/O failure is rewrapped as InvalidProtocolBufferException
                        // that carries the partial message too.
                        throw new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this);
                    }
                }
            } catch (Throwable th) {
                // Runs on the failure path as well, before the exception is rethrown.
                makeExtensionsImmutable();
                throw th;
            }
            makeExtensionsImmutable();
        }

        @Override
        public Parser<DataPacket> getParserForType() {
            return PARSER;
        }

        @Override
        public boolean hasEncrypted() {
            return (this.bitField0_ & 1) == 1;
        }

        @Override
        public boolean getEncrypted() {
            return this.encrypted_;
        }

        @Override
        public boolean hasData() {
            return (this.bitField0_ & 2) == 2;
        }

        @Override
        public ByteString getData() {
            return this.data_;
        }

        @Override
        public boolean hasDestinationIP() {
            return (this.bitField0_ & 4) == 4;
        }

        @Override
        public String getDestinationIP() {
            Object ref = this.destinationIP_;
            if (ref instanceof String) {
                return (String) ref;
            }
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                this.destinationIP_ = s;
            }
            return s;
        }

        @Override
        public ByteString getDestinationIPBytes() {
            Object ref = this.destinationIP_;
            if (!(ref instanceof String)) {
                return (ByteString) ref;
            }
            Object copyFromUtf8 = ByteString.copyFromUtf8((String) ref);
            this.destinationIP_ = copyFromUtf8;
            return (ByteString) copyFromUtf8;
        }

        @Override
        public boolean hasDestinationPort() {
            return (this.bitField0_ & 8) == 8;
        }

        @Override
        public int getDestinationPort() {
            return this.destinationPort_;
        }

        @Override
        public boolean hasPacketType() {
            return (this.bitField0_ & 16) == 16;
        }

        @Override
        public int getPacketType() {
            return this.packetType_;
        }

        @Override
        public boolean hasPacketNumber() {
            return (this.bitField0_ & 32) == 32;
        }

        @Override
        public int getPacketNumber() {
            return this.packetNumber_;
        }

        @Override
        public boolean hasRequiresAck() {
            return (this.bitField0_ & 64) == 64;
        }

        @Override
        public boolean getRequiresAck() {
            return this.requiresAck_;
        }

        @Override
        public boolean hasVoicePacketNumber() {
            return (this.bitField0_ & 128) == 128;
        }

        @Override
        public int getVoicePacketNumber() {
            return this.voicePacketNumber_;
        }

        @Override
        public boolean hasTimestamp() {
            return (this.bitField0_ & 256) == 256;
        }

        @Override
        public long getTimestamp() {
            return this.timestamp_;
        }

        /**
         * Sets the field defaults. It is called from the parsing constructor and for
         * defaultInstance, but not from the builder-based constructor, because buildPartial
         * assigns every field.
         */
        private void initFields() {
            this.encrypted_ = false;
            this.data_ = ByteString.EMPTY;
            this.destinationIP_ = "";
            this.destinationPort_ = 0;
            this.packetType_ = 0;
            this.packetNumber_ = 0;
            this.requiresAck_ = false;
            this.voicePacketNumber_ = 0;
            this.timestamp_ = 0;
        }

        /**
         * Requires encrypted and packetType to be present; the other fields may be absent. The
         * answer is cached, so a message with only encrypted set stores 0 and every later call
         * returns false without checking again.
         */
        public final boolean isInitialized() {
            boolean z = true;
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized != -1) {
                if (isInitialized != 1) {
                    z = false;
                }
                return z;
            } else if (!hasEncrypted()) {
                this.memoizedIsInitialized = 0;
                return false;
            } else if (hasPacketType()) {
                this.memoizedIsInitialized = 1;
                return true;
            } else {
                this.memoizedIsInitialized = 0;
                return false;
            }
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            // Fields are written in field-number order, each only when its presence bit is set, so
            // an unset field costs no bytes even when its value is non-default.
            getSerializedSize();
            if ((this.bitField0_ & 1) == 1) {
                output.writeBool(1, this.encrypted_);
            }
            if ((this.bitField0_ & 2) == 2) {
                output.writeBytes(2, this.data_);
            }
            if ((this.bitField0_ & 4) == 4) {
                // Uses the bytes form, converting a String value once and keeping the result.
                output.writeBytes(3, getDestinationIPBytes());
            }
            if ((this.bitField0_ & 8) == 8) {
                output.writeInt32(4, this.destinationPort_);
            }
            if ((this.bitField0_ & 16) == 16) {
                output.writeInt32(5, this.packetType_);
            }
            if ((this.bitField0_ & 32) == 32) {
                output.writeInt32(6, this.packetNumber_);
            }
            if ((this.bitField0_ & 64) == 64) {
                output.writeBool(7, this.requiresAck_);
            }
            if ((this.bitField0_ & 128) == 128) {
                output.writeInt32(8, this.voicePacketNumber_);
            }
            if ((this.bitField0_ & 256) == 256) {
                output.writeInt64(9, this.timestamp_);
            }
        }

        @Override
        public int getSerializedSize() {
            int memoizedSize = this.memoizedSerializedSize;
            if (memoizedSize != -1) {
                return memoizedSize;
            }
            int size = 0;
            if ((this.bitField0_ & 1) == 1) {
                size = 0 + CodedOutputStream.computeBoolSize(1, this.encrypted_);
            }
            if ((this.bitField0_ & 2) == 2) {
                size += CodedOutputStream.computeBytesSize(2, this.data_);
            }
            if ((this.bitField0_ & 4) == 4) {
                size += CodedOutputStream.computeBytesSize(3, getDestinationIPBytes());
            }
            if ((this.bitField0_ & 8) == 8) {
                size += CodedOutputStream.computeInt32Size(4, this.destinationPort_);
            }
            if ((this.bitField0_ & 16) == 16) {
                size += CodedOutputStream.computeInt32Size(5, this.packetType_);
            }
            if ((this.bitField0_ & 32) == 32) {
                size += CodedOutputStream.computeInt32Size(6, this.packetNumber_);
            }
            if ((this.bitField0_ & 64) == 64) {
                size += CodedOutputStream.computeBoolSize(7, this.requiresAck_);
            }
            if ((this.bitField0_ & 128) == 128) {
                size += CodedOutputStream.computeInt32Size(8, this.voicePacketNumber_);
            }
            if ((this.bitField0_ & 256) == 256) {
                size += CodedOutputStream.computeInt64Size(9, this.timestamp_);
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        @Override
        protected Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        /**
         * Each parseFrom overload delegates to PARSER; the ones taking a registry pass it through,
         * although the message declares no extensions.
         */
        public static DataPacket parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static DataPacket parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static DataPacket parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static DataPacket parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static DataPacket parseFrom(InputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static DataPacket parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Reads a varint length prefix and then exactly that many bytes as one message, so several
         * messages can follow one another on the same stream.
         */
        public static DataPacket parseDelimitedFrom(InputStream input) throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static DataPacket parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static DataPacket parseFrom(CodedInputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static DataPacket parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * The new builder starts with every field absent and at its default.
         */
        public static Builder newBuilder() {
            return Builder.create();
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        /**
         * Copies only the fields present in prototype into a fresh builder.
         */
        public static Builder newBuilder(DataPacket prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            return newBuilder(this);
        }

        /**
         * Mutable counterpart using the same presence bit values as DataPacket. Setters set a
         * field's bit, clearers reset it and restore the default, and buildPartial copies the
         * state into a new DataPacket.
         */
        public static final class Builder extends GeneratedMessageLite.Builder<DataPacket, Builder> implements DataPacketOrBuilder {
            private int bitField0_;
            private int destinationPort_;
            private boolean encrypted_;
            private int packetNumber_;
            private int packetType_;
            private boolean requiresAck_;
            private long timestamp_;
            private int voicePacketNumber_;
            private ByteString data_ = ByteString.EMPTY;
            private Object destinationIP_ = "";

            private Builder() {
                maybeForceBuilderInitialization();
            }

            /**
             * Does nothing; there are no nested message builders to prepare.
             */
            private void maybeForceBuilderInitialization() {
            }

            private static Builder create() {
                return new Builder();
            }

            /**
             * Each mask is the complement of one presence bit, e.g. -2 is ~1 and -257 is ~256, so
             * each step clears only that field's bit.
             */
            public Builder clear() {
                super.clear();
                this.encrypted_ = false;
                this.bitField0_ &= -2;
                this.data_ = ByteString.EMPTY;
                this.bitField0_ &= -3;
                this.destinationIP_ = "";
                this.bitField0_ &= -5;
                this.destinationPort_ = 0;
                this.bitField0_ &= -9;
                this.packetType_ = 0;
                this.bitField0_ &= -17;
                this.packetNumber_ = 0;
                this.bitField0_ &= -33;
                this.requiresAck_ = false;
                this.bitField0_ &= -65;
                this.voicePacketNumber_ = 0;
                this.bitField0_ &= -129;
                this.timestamp_ = 0;
                this.bitField0_ &= -257;
                return this;
            }

            /**
             * Builds a partial message and merges it into a new builder, so the copy succeeds even
             * when required fields are missing, and absent fields stay absent.
             */
            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            public DataPacket getDefaultInstanceForType() {
                return DataPacket.getDefaultInstance();
            }

            /**
             * Throws an UninitializedMessageException when encrypted or packetType is unset;
             * buildPartial skips this check.
             */
            public DataPacket build() {
                DataPacket result = buildPartial();
                if (result.isInitialized()) {
                    return result;
                }
                throw newUninitializedMessageException(result);
            }

            /**
             * Every field's value is copied, present or not, but the result's presence bits hold
             * only the builder's set bits. A builder with only packetType set yields bitField0_ 16
             * with all other fields at their defaults. The builder stays usable afterwards, and
             * later changes to it do not reach the result because the fields are primitives,
             * Strings or ByteStrings.
             */
            public DataPacket buildPartial() {
                DataPacket result = new DataPacket(this);
                int to_bitField0_ = 0;
                int from_bitField0_ = this.bitField0_;
                if ((from_bitField0_ & 1) == 1) {
                    to_bitField0_ = 0 | 1;
                }
                result.encrypted_ = this.encrypted_;
                if ((from_bitField0_ & 2) == 2) {
                    to_bitField0_ |= 2;
                }
                result.data_ = this.data_;
                if ((from_bitField0_ & 4) == 4) {
                    to_bitField0_ |= 4;
                }
                result.destinationIP_ = this.destinationIP_;
                if ((from_bitField0_ & 8) == 8) {
                    to_bitField0_ |= 8;
                }
                result.destinationPort_ = this.destinationPort_;
                if ((from_bitField0_ & 16) == 16) {
                    to_bitField0_ |= 16;
                }
                result.packetType_ = this.packetType_;
                if ((from_bitField0_ & 32) == 32) {
                    to_bitField0_ |= 32;
                }
                result.packetNumber_ = this.packetNumber_;
                if ((from_bitField0_ & 64) == 64) {
                    to_bitField0_ |= 64;
                }
                result.requiresAck_ = this.requiresAck_;
                if ((from_bitField0_ & 128) == 128) {
                    to_bitField0_ |= 128;
                }
                result.voicePacketNumber_ = this.voicePacketNumber_;
                if ((from_bitField0_ & 256) == 256) {
                    to_bitField0_ |= 256;
                }
                result.timestamp_ = this.timestamp_;
                result.bitField0_ = to_bitField0_;
                return result;
            }

            /**
             * Overwrites this builder's field for each field present in other and leaves the rest
             * as they are; the shared default instance is skipped because none of its fields are
             * present.
             */
            public Builder mergeFrom(DataPacket other) {
                if (other != DataPacket.getDefaultInstance()) {
                    if (other.hasEncrypted()) {
                        setEncrypted(other.getEncrypted());
                    }
                    if (other.hasData()) {
                        setData(other.getData());
                    }
                    if (other.hasDestinationIP()) {
                        // Copies the stored String or ByteString form directly instead of going
                        // through setDestinationIP, so no decoding or encoding happens here.
                        this.bitField0_ |= 4;
                        this.destinationIP_ = other.destinationIP_;
                    }
                    if (other.hasDestinationPort()) {
                        setDestinationPort(other.getDestinationPort());
                    }
                    if (other.hasPacketType()) {
                        setPacketType(other.getPacketType());
                    }
                    if (other.hasPacketNumber()) {
                        setPacketNumber(other.getPacketNumber());
                    }
                    if (other.hasRequiresAck()) {
                        setRequiresAck(other.getRequiresAck());
                    }
                    if (other.hasVoicePacketNumber()) {
                        setVoicePacketNumber(other.getVoicePacketNumber());
                    }
                    if (other.hasTimestamp()) {
                        setTimestamp(other.getTimestamp());
                    }
                }
                return this;
            }

            /**
             * Same rule as the message's isInitialized but not cached, since builder fields keep
             * changing.
             */
            public final boolean isInitialized() {
                return hasEncrypted() && hasPacketType();
            }

            /**
             * Parses one message from the stream and merges it. On a parse error the partly read
             * message is still merged in the finally block before the exception propagates, so
             * fields read before the error remain in the builder.
             */
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                DataPacket parsedMessage = null;
                try {
                    parsedMessage = DataPacket.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (DataPacket) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            public boolean hasEncrypted() {
                return (this.bitField0_ & 1) == 1;
            }

            public boolean getEncrypted() {
                return this.encrypted_;
            }

            public Builder setEncrypted(boolean value) {
                this.bitField0_ |= 1;
                this.encrypted_ = value;
                return this;
            }

            public Builder clearEncrypted() {
                this.bitField0_ &= -2;
                this.encrypted_ = false;
                return this;
            }

            public boolean hasData() {
                return (this.bitField0_ & 2) == 2;
            }

            public ByteString getData() {
                return this.data_;
            }

            /**
             * Rejects null with NullPointerException; clearData is the way to unset the field.
             */
            public Builder setData(ByteString value) {
                if (value != null) {
                    this.bitField0_ |= 2;
                    this.data_ = value;
                    return this;
                }
                throw new NullPointerException();
            }

            /**
             * Restores the empty bytes that the default instance holds.
             */
            public Builder clearData() {
                this.bitField0_ &= -3;
                this.data_ = DataPacket.getDefaultInstance().getData();
                return this;
            }

            public boolean hasDestinationIP() {
                return (this.bitField0_ & 4) == 4;
            }

            /**
             * Decodes the bytes and keeps the resulting String in their place.
             */
            public String getDestinationIP() {
                Object ref = this.destinationIP_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                String s = ((ByteString) ref).toStringUtf8();
                this.destinationIP_ = s;
                return s;
            }

            public ByteString getDestinationIPBytes() {
                Object ref = this.destinationIP_;
                if (!(ref instanceof String)) {
                    return (ByteString) ref;
                }
                Object copyFromUtf8 = ByteString.copyFromUtf8((String) ref);
                this.destinationIP_ = copyFromUtf8;
                return (ByteString) copyFromUtf8;
            }

            public Builder setDestinationIP(String value) {
                if (value != null) {
                    this.bitField0_ |= 4;
                    this.destinationIP_ = value;
                    return this;
                }
                throw new NullPointerException();
            }

            public Builder clearDestinationIP() {
                this.bitField0_ &= -5;
                // Restores the empty string from the default instance.
                this.destinationIP_ = DataPacket.getDefaultInstance().getDestinationIP();
                return this;
            }

            /**
             * Stores the bytes as given; writeTo emits them unchanged, and decoding waits until
             * getDestinationIP.
             */
            public Builder setDestinationIPBytes(ByteString value) {
                if (value != null) {
                    this.bitField0_ |= 4;
                    this.destinationIP_ = value;
                    return this;
                }
                throw new NullPointerException();
            }

            public boolean hasDestinationPort() {
                return (this.bitField0_ & 8) == 8;
            }

            public int getDestinationPort() {
                return this.destinationPort_;
            }

            /**
             * Any int is accepted; no port range is checked here.
             */
            public Builder setDestinationPort(int value) {
                this.bitField0_ |= 8;
                this.destinationPort_ = value;
                return this;
            }

            public Builder clearDestinationPort() {
                this.bitField0_ &= -9;
                this.destinationPort_ = 0;
                return this;
            }

            public boolean hasPacketType() {
                return (this.bitField0_ & 16) == 16;
            }

            public int getPacketType() {
                return this.packetType_;
            }

            /**
             * Together with setEncrypted, this must be called before build succeeds.
             */
            public Builder setPacketType(int value) {
                this.bitField0_ |= 16;
                this.packetType_ = value;
                return this;
            }

            public Builder clearPacketType() {
                this.bitField0_ &= -17;
                this.packetType_ = 0;
                return this;
            }

            public boolean hasPacketNumber() {
                return (this.bitField0_ & 32) == 32;
            }

            public int getPacketNumber() {
                return this.packetNumber_;
            }

            public Builder setPacketNumber(int value) {
                this.bitField0_ |= 32;
                this.packetNumber_ = value;
                return this;
            }

            public Builder clearPacketNumber() {
                this.bitField0_ &= -33;
                this.packetNumber_ = 0;
                return this;
            }

            public boolean hasRequiresAck() {
                return (this.bitField0_ & 64) == 64;
            }

            public boolean getRequiresAck() {
                return this.requiresAck_;
            }

            public Builder setRequiresAck(boolean value) {
                this.bitField0_ |= 64;
                this.requiresAck_ = value;
                return this;
            }

            public Builder clearRequiresAck() {
                this.bitField0_ &= -65;
                this.requiresAck_ = false;
                return this;
            }

            public boolean hasVoicePacketNumber() {
                return (this.bitField0_ & 128) == 128;
            }

            public int getVoicePacketNumber() {
                return this.voicePacketNumber_;
            }

            public Builder setVoicePacketNumber(int value) {
                this.bitField0_ |= 128;
                this.voicePacketNumber_ = value;
                return this;
            }

            public Builder clearVoicePacketNumber() {
                this.bitField0_ &= -129;
                this.voicePacketNumber_ = 0;
                return this;
            }

            public boolean hasTimestamp() {
                return (this.bitField0_ & 256) == 256;
            }

            public long getTimestamp() {
                return this.timestamp_;
            }

            /**
             * Encoded as a 64-bit varint under field 9, tag 72.
             */
            public Builder setTimestamp(long value) {
                this.bitField0_ |= 256;
                this.timestamp_ = value;
                return this;
            }

            /**
             * The mask -257 clears bit 256 only, leaving the other fields' presence intact.
             */
            public Builder clearTimestamp() {
                this.bitField0_ &= -257;
                this.timestamp_ = 0;
                return this;
            }
        }
    }
}
