/*
 * Carries a PDF document service across a Binder boundary: twenty-three calls that open, render,
 * search, select, edit, annotate and write a document, plus the classes that move those calls
 * between processes. A client turns an IBinder into this interface with Stub.asInterface. In the
 * same process that returns the Stub object itself; otherwise it returns a Proxy that writes each
 * call's arguments into a Parcel, sends it with a fixed transaction code and reads the result from
 * the reply. On the serving side Stub.onTransact checks the interface token, reads the arguments
 * back in the same order, calls the matching abstract method and writes the result. Proxy and Stub
 * must agree on every code, argument order and encoding, including the size-prefixed list format
 * written by _Parcel.
 */
package androidx.pdf;

/**
 * Binder interface for reading, rendering and editing a PDF document through IPC.
 */
public interface PdfDocumentRemote extends android.os.IInterface {
    /**
     * The default implementation class.
     */
    class Default implements PdfDocumentRemote {
        /**
         * Every method of Default answers at once with zero, false or null, or does nothing, and
         * never touches a Binder. A caller holding a Default sees no error, so it must treat these
         * empty answers as "nothing available" rather than as real document data.
         */
        @Override public int openPdfDocument(android.os.ParcelFileDescriptor pfd, java.lang.String password) throws android.os.RemoteException {
            return 0;
        }
        @Override public int numPages() throws android.os.RemoteException {
            // A page count of zero means any loop from 0 to numPages() runs no times when the
            // Default is in use.
            return 0;
        }
        @Override public androidx.pdf.models.Dimensions getPageDimensions(int pageNum) throws android.os.RemoteException {
            // A null here, and from every other object- or list-returning method of Default, is
            // the same value the Proxy yields when the server writes a null result. Callers
            // therefore need a null check whichever implementation they hold.
            return null;
        }
        @Override public android.graphics.Bitmap getPageBitmap(int pageNum, int width, int height, androidx.pdf.RenderParams renderParams) throws android.os.RemoteException {
            return null;
        }
        @Override public android.graphics.Bitmap getTileBitmap(int pageNum, int tilewidth, int tileHeight, int pageWidth, int pageHeight, int offsetX, int offsetY, androidx.pdf.RenderParams renderParams) throws android.os.RemoteException {
            return null;
        }
        @Override public java.util.List<android.graphics.pdf.content.PdfPageTextContent> getPageText(int pageNum) throws android.os.RemoteException {
            return null;
        }
        @Override public java.util.List<android.graphics.pdf.models.PageMatchBounds> searchPageText(int pageNum, java.lang.String query) throws android.os.RemoteException {
            return null;
        }
        @Override public android.graphics.pdf.models.selection.PageSelection selectPageText(int pageNum, android.graphics.pdf.models.selection.SelectionBoundary start, android.graphics.pdf.models.selection.SelectionBoundary stop) throws android.os.RemoteException {
            return null;
        }
        @Override public java.util.List<android.graphics.pdf.content.PdfPageLinkContent> getPageExternalLinks(int pageNum) throws android.os.RemoteException {
            return null;
        }
        @Override public java.util.List<android.graphics.pdf.content.PdfPageGotoLinkContent> getPageGotoLinks(int pageNum) throws android.os.RemoteException {
            return null;
        }
        @Override public java.util.List<android.graphics.pdf.content.PdfPageImageContent> getPageImageContent(int pageNum) throws android.os.RemoteException {
            return null;
        }
        /**
         * Returns false without inspecting any document, because Default has none.
         */
        @Override public boolean isPdfLinearized() throws android.os.RemoteException {
            return false;
        }
        @Override public int getFormType() throws android.os.RemoteException {
            return 0;
        }
        /**
         * An empty body: releasing a page frees nothing here, since Default never holds page
         * state.
         */
        @Override public void releasePage(int pageNum) throws android.os.RemoteException {
        }
        /**
         * Closing is a no-op, so calling it more than once or before any open is harmless for
         * Default.
         */
        @Override public void closePdfDocument() throws android.os.RemoteException {
        }
        @Override public java.util.List<android.graphics.pdf.models.FormWidgetInfo> getFormWidgetInfos(int pageNum) throws android.os.RemoteException {
            return null;
        }
        @Override public java.util.List<android.graphics.pdf.models.FormWidgetInfo> getFormWidgetInfosOfType(int pageNum, int[] types) throws android.os.RemoteException {
            return null;
        }
        @Override public java.util.List<android.graphics.Rect> applyEdit(int pageNum, android.graphics.pdf.models.FormEditRecord record) throws android.os.RemoteException {
            return null;
        }
        /**
         * Nothing is written, and the destination descriptor is neither used nor closed by this
         * method.
         */
        @Override public void write(android.os.ParcelFileDescriptor destination, boolean removePasswordProtection) throws android.os.RemoteException {
        }
        @Override public androidx.pdf.annotation.models.PaginatedAnnotations getPageAnnotations(int pageNum) throws android.os.RemoteException {
            return null;
        }
        @Override public androidx.pdf.annotation.models.PaginatedAnnotations getBatchedPageAnnotations(int pageNum, int batchIndex) throws android.os.RemoteException {
            return null;
        }
        /**
         * The operations list is ignored, and the null result carries no per-operation outcome.
         */
        @Override public androidx.pdf.DraftEditResult applyDraftEdits(java.util.List<androidx.pdf.DraftEditOperation> operations) throws android.os.RemoteException {
            return null;
        }
        @Override public androidx.pdf.annotation.models.PdfObject getTopPageObjectAtPosition(int pageNo, android.graphics.PointF pointInPage, int[] objectTypes) throws android.os.RemoteException {
            return null;
        }
        @Override
        public android.os.IBinder asBinder() {
            // Default has no Binder behind it, so asBinder gives null and a Default instance
            // cannot be handed to another process through a Parcel.
            return null;
        }
    }
    /**
     * The local-side IPC implementation stub.
     */
    abstract class Stub extends android.os.Binder implements PdfDocumentRemote {
        /**
         * Proxy is the client-side form used when the IBinder lives in another process. Each
         * method follows one pattern: obtain a request and a reply Parcel, write the interface
         * token and the arguments, call transact with the method's code, let readException surface
         * any remote failure, read the result, then recycle both parcels.
         */
        private static class Proxy implements PdfDocumentRemote {
            /**
             * The only state a Proxy holds; every call goes through this binder's transact, and
             * asBinder hands it back so the proxy can itself be passed on.
             */
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }
            @Override public android.os.IBinder asBinder() {
                return mRemote;
            }
            public java.lang.String getInterfaceDescriptor() {
                // This is the same token each proxy call writes first into its request, and the
                // one the Stub compares it against.
                return DESCRIPTOR;
            }
            @Override public int openPdfDocument(android.os.ParcelFileDescriptor pfd, java.lang.String password) throws android.os.RemoteException {
                // Both parcels come from the platform pool. Recycling them in the finally block
                // returns them even when transact or readException throws, so a failing call does
                // not leak pooled parcels.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    // The token must be the first value in the request, because onTransact's
                    // enforceInterface reads it before any argument and rejects the call when it
                    // does not match DESCRIPTOR.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeTypedObject writes a 0 marker for null, or a 1 followed by the object.
                    // The Stub's readTypedObject reverses this, so a null descriptor reaches the
                    // server as null rather than failing here.
                    _data.writeTypedObject(pfd, 0);
                    _data.writeString(password);
                    // Flags of 0 make this a blocking, two-way call. The thread waits until the
                    // server has written its reply, which is why the reply can be read on the next
                    // line.
                    mRemote.transact(Stub.TRANSACTION_openPdfDocument, _data, _reply, 0);
                    // readException must run before the result is read. It consumes the status
                    // header that the server's writeNoException wrote, or rethrows an exception
                    // the remote side reported. Reading the int first would misread that header as
                    // the result.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                // The result was copied into a local before the finally block recycled the reply,
                // so returning it after recycling is valid.
                return _result;
            }
            @Override public int numPages() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments follow the token. The request holds only the descriptor string,
                    // and the reply holds only the status header and one int.
                    mRemote.transact(Stub.TRANSACTION_numPages, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public androidx.pdf.models.Dimensions getPageDimensions(int pageNum) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                androidx.pdf.models.Dimensions _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The page number is sent as a raw int with no range check on this side. A
                    // negative value or one past the page count reaches the server unchanged.
                    _data.writeInt(pageNum);
                    mRemote.transact(Stub.TRANSACTION_getPageDimensions, _data, _reply, 0);
                    _reply.readException();
                    // readTypedObject returns null when the server wrote the 0 marker, so a
                    // missing page size comes back as null rather than as an exception.
                    _result = _reply.readTypedObject(androidx.pdf.models.Dimensions.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public android.graphics.Bitmap getPageBitmap(int pageNum, int width, int height, androidx.pdf.RenderParams renderParams) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                android.graphics.Bitmap _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(pageNum);
                    _data.writeInt(width);
                    _data.writeInt(height);
                    // Arguments go in the order pageNum, width, height, renderParams. The Stub's
                    // case reads them in exactly this order, so swapping two ints here silently
                    // swaps their meaning on the server.
                    _data.writeTypedObject(renderParams, 0);
                    mRemote.transact(Stub.TRANSACTION_getPageBitmap, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readTypedObject(android.graphics.Bitmap.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            /**
             * Eight arguments travel in a fixed order: seven ints, then the typed render
             * parameters. For example, a call with (2, 256, 256, 1024, 1400, 512, 0, params) puts
             * 2, 256, 256, 1024, 1400, 512, 0 into the request as ints, then the params with its
             * null marker. The server reads them back into the same parameter names.
             */
            @Override public android.graphics.Bitmap getTileBitmap(int pageNum, int tilewidth, int tileHeight, int pageWidth, int pageHeight, int offsetX, int offsetY, androidx.pdf.RenderParams renderParams) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                android.graphics.Bitmap _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(pageNum);
                    _data.writeInt(tilewidth);
                    _data.writeInt(tileHeight);
                    _data.writeInt(pageWidth);
                    _data.writeInt(pageHeight);
                    _data.writeInt(offsetX);
                    _data.writeInt(offsetY);
                    // renderParams goes last and may be null, because writeTypedObject encodes
                    // null as a single 0 marker.
                    _data.writeTypedObject(renderParams, 0);
                    mRemote.transact(Stub.TRANSACTION_getTileBitmap, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readTypedObject(android.graphics.Bitmap.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public java.util.List<android.graphics.pdf.content.PdfPageTextContent> getPageText(int pageNum) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.util.List<android.graphics.pdf.content.PdfPageTextContent> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(pageNum);
                    mRemote.transact(Stub.TRANSACTION_getPageText, _data, _reply, 0);
                    _reply.readException();
                    // createTypedArrayList first reads a count. A count of -1 yields a null list
                    // and a count of 0 yields an empty list, matching how _Parcel.writeTypedList
                    // encodes a null or empty result on the server.
                    _result = _reply.createTypedArrayList(android.graphics.pdf.content.PdfPageTextContent.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public java.util.List<android.graphics.pdf.models.PageMatchBounds> searchPageText(int pageNum, java.lang.String query) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.util.List<android.graphics.pdf.models.PageMatchBounds> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(pageNum);
                    // writeString accepts a null query, and the server's readString returns null
                    // for it, so an absent query is not rejected on this side.
                    _data.writeString(query);
                    mRemote.transact(Stub.TRANSACTION_searchPageText, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createTypedArrayList(android.graphics.pdf.models.PageMatchBounds.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public android.graphics.pdf.models.selection.PageSelection selectPageText(int pageNum, android.graphics.pdf.models.selection.SelectionBoundary start, android.graphics.pdf.models.selection.SelectionBoundary stop) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                android.graphics.pdf.models.selection.PageSelection _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(pageNum);
                    _data.writeTypedObject(start, 0);
                    // start is written before stop, and onTransact reads them in that same order.
                    // Reversing either side would hand the server its boundaries swapped.
                    _data.writeTypedObject(stop, 0);
                    mRemote.transact(Stub.TRANSACTION_selectPageText, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readTypedObject(android.graphics.pdf.models.selection.PageSelection.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public java.util.List<android.graphics.pdf.content.PdfPageLinkContent> getPageExternalLinks(int pageNum) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.util.List<android.graphics.pdf.content.PdfPageLinkContent> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(pageNum);
                    mRemote.transact(Stub.TRANSACTION_getPageExternalLinks, _data, _reply, 0);
                    _reply.readException();
                    // Like every list result in this proxy, the returned list is a fresh copy
                    // built from the reply, not a view of server-side data.
                    _result = _reply.createTypedArrayList(android.graphics.pdf.content.PdfPageLinkContent.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public java.util.List<android.graphics.pdf.content.PdfPageGotoLinkContent> getPageGotoLinks(int pageNum) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.util.List<android.graphics.pdf.content.PdfPageGotoLinkContent> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(pageNum);
                    mRemote.transact(Stub.TRANSACTION_getPageGotoLinks, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createTypedArrayList(android.graphics.pdf.content.PdfPageGotoLinkContent.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public java.util.List<android.graphics.pdf.content.PdfPageImageContent> getPageImageContent(int pageNum) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.util.List<android.graphics.pdf.content.PdfPageImageContent> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(pageNum);
                    mRemote.transact(Stub.TRANSACTION_getPageImageContent, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createTypedArrayList(android.graphics.pdf.content.PdfPageImageContent.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public boolean isPdfLinearized() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isPdfLinearized, _data, _reply, 0);
                    _reply.readException();
                    // The boolean comes back as the value that the server's writeBoolean put after
                    // the status header.
                    _result = _reply.readBoolean();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public int getFormType() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getFormType, _data, _reply, 0);
                    _reply.readException();
                    // The form type is passed back as the raw int the server wrote, with no
                    // mapping or validation here.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public void releasePage(int pageNum) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(pageNum);
                    mRemote.transact(Stub.TRANSACTION_releasePage, _data, _reply, 0);
                    // Even with no return value, the reply is still checked, so an exception
                    // thrown by the server's releasePage surfaces to this caller.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void closePdfDocument() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_closePdfDocument, _data, _reply, 0);
                    // The call blocks until the server's closePdfDocument returns, because this
                    // transact is two-way.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public java.util.List<android.graphics.pdf.models.FormWidgetInfo> getFormWidgetInfos(int pageNum) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.util.List<android.graphics.pdf.models.FormWidgetInfo> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(pageNum);
                    mRemote.transact(Stub.TRANSACTION_getFormWidgetInfos, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createTypedArrayList(android.graphics.pdf.models.FormWidgetInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public java.util.List<android.graphics.pdf.models.FormWidgetInfo> getFormWidgetInfosOfType(int pageNum, int[] types) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.util.List<android.graphics.pdf.models.FormWidgetInfo> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(pageNum);
                    // writeIntArray writes the length followed by each element, or -1 for a null
                    // array. The server's createIntArray turns -1 back into null, so null and an
                    // empty filter arrive as different values.
                    _data.writeIntArray(types);
                    mRemote.transact(Stub.TRANSACTION_getFormWidgetInfosOfType, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createTypedArrayList(android.graphics.pdf.models.FormWidgetInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public java.util.List<android.graphics.Rect> applyEdit(int pageNum, android.graphics.pdf.models.FormEditRecord record) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.util.List<android.graphics.Rect> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(pageNum);
                    // The edit record travels as one typed object after the page number. A null
                    // record is sent as a 0 marker and arrives as null.
                    _data.writeTypedObject(record, 0);
                    mRemote.transact(Stub.TRANSACTION_applyEdit, _data, _reply, 0);
                    _reply.readException();
                    // The reply is decoded as a list of Rect, using the same size-prefixed format
                    // as the other list results; a -1 count gives null.
                    _result = _reply.createTypedArrayList(android.graphics.Rect.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public void write(android.os.ParcelFileDescriptor destination, boolean removePasswordProtection) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeTypedObject(destination, 0);
                    // The descriptor goes first and the boolean second, matching the server's
                    // reads in TRANSACTION_write.
                    _data.writeBoolean(removePasswordProtection);
                    mRemote.transact(Stub.TRANSACTION_write, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public androidx.pdf.annotation.models.PaginatedAnnotations getPageAnnotations(int pageNum) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                androidx.pdf.annotation.models.PaginatedAnnotations _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(pageNum);
                    mRemote.transact(Stub.TRANSACTION_getPageAnnotations, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readTypedObject(androidx.pdf.annotation.models.PaginatedAnnotations.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public androidx.pdf.annotation.models.PaginatedAnnotations getBatchedPageAnnotations(int pageNum, int batchIndex) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                androidx.pdf.annotation.models.PaginatedAnnotations _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(pageNum);
                    // batchIndex follows pageNum. Both are plain ints with no range check before
                    // sending.
                    _data.writeInt(batchIndex);
                    mRemote.transact(Stub.TRANSACTION_getBatchedPageAnnotations, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readTypedObject(androidx.pdf.annotation.models.PaginatedAnnotations.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public androidx.pdf.DraftEditResult applyDraftEdits(java.util.List<androidx.pdf.DraftEditOperation> operations) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                androidx.pdf.DraftEditResult _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The operations list uses the size-prefixed format from _Parcel with write
                    // flags 0. For two operations the request holds 2, then a 1 marker and the
                    // first operation, then a 1 marker and the second. A null list is written as
                    // -1, and the server's createTypedArrayList rebuilds it as null.
                    _Parcel.writeTypedList(_data, operations, 0);
                    mRemote.transact(Stub.TRANSACTION_applyDraftEdits, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readTypedObject(androidx.pdf.DraftEditResult.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public androidx.pdf.annotation.models.PdfObject getTopPageObjectAtPosition(int pageNo, android.graphics.PointF pointInPage, int[] objectTypes) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                androidx.pdf.annotation.models.PdfObject _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(pageNo);
                    _data.writeTypedObject(pointInPage, 0);
                    // The point goes as a typed object and the type filter as an int array. Either
                    // may be null, since both encodings carry an explicit null form.
                    _data.writeIntArray(objectTypes);
                    mRemote.transact(Stub.TRANSACTION_getTopPageObjectAtPosition, _data, _reply, 0);
                    _reply.readException();
                    // The found object, if any, is decoded with PdfObject's creator. A 0 marker in
                    // the reply yields null.
                    _result = _reply.readTypedObject(androidx.pdf.annotation.models.PdfObject.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
        /** Construct the stub and attach it to the interface. */
        @SuppressWarnings("this-escape")
        public Stub() {
            // Registering this object under DESCRIPTOR makes queryLocalInterface on it return the
            // object itself. That is what lets asInterface skip the Proxy for callers in the same
            // process; without it even local callers would pay for parceling.
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an PdfDocumentRemote interface,
         * generating a proxy if needed.
         */
        public static PdfDocumentRemote asInterface(android.os.IBinder obj) {
            // A null binder gives a null interface instead of a proxy around nothing.
            if ((obj==null)) {
                return null;
            }
            // When the binder belongs to a Stub in this process, the object is returned directly.
            // Calls then run as plain Java method calls, with arguments and results passed by
            // reference instead of through a Parcel.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check guards against a local interface registered under the same
            // descriptor that does not implement this type. In that case the code falls through to
            // a Proxy.
            if (((iin!=null)&&(iin instanceof PdfDocumentRemote))) {
                return ((PdfDocumentRemote)iin);
            }
            // A new Proxy is created on each call for a remote binder; no proxy is cached here.
            return new PdfDocumentRemote.Stub.Proxy(obj);
        }
        @Override public android.os.IBinder asBinder() {
            // A Stub is itself the Binder object, so it hands out this rather than a separate
            // remote reference.
            return this;
        }
        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            // The token check applies only to codes in the user call range. System codes such as
            // INTERFACE_TRANSACTION lie outside it and carry no token, so checking them would
            // fail.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            // A descriptor query is answered with the interface name and reported as handled,
            // without reaching the switch.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            // Each case reads its arguments in the order the matching Proxy method wrote them,
            // calls the abstract method on this object, then writes writeNoException followed by
            // any result. If the method throws, nothing after the call runs for that case.
            switch (code) {
                case TRANSACTION_openPdfDocument:
                {
                    android.os.ParcelFileDescriptor pfd;
                    // A null marker from the client gives a null descriptor here, which is passed
                    // on unchanged to openPdfDocument.
                    pfd = data.readTypedObject(android.os.ParcelFileDescriptor.CREATOR);
                    java.lang.String password;
                    password = data.readString();
                    int _result = this.openPdfDocument(pfd, password);
                    // The no-exception header must precede the result, because the proxy's
                    // readException consumes it before reading the int.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case TRANSACTION_numPages:
                {
                    int _result = this.numPages();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case TRANSACTION_getPageDimensions:
                {
                    int pageNum;
                    pageNum = data.readInt();
                    androidx.pdf.models.Dimensions _result = this.getPageDimensions(pageNum);
                    reply.writeNoException();
                    // PARCELABLE_WRITE_RETURN_VALUE tells the written object it is being sent as a
                    // return value, which lets a parcelable release resources it holds once
                    // written. A null result is written as a 0 marker.
                    reply.writeTypedObject(_result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_getPageBitmap:
                {
                    int pageNum;
                    pageNum = data.readInt();
                    int width;
                    width = data.readInt();
                    int height;
                    height = data.readInt();
                    androidx.pdf.RenderParams renderParams;
                    renderParams = data.readTypedObject(androidx.pdf.RenderParams.CREATOR);
                    android.graphics.Bitmap _result = this.getPageBitmap(pageNum, width, height, renderParams);
                    reply.writeNoException();
                    reply.writeTypedObject(_result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_getTileBitmap:
                {
                    int pageNum;
                    pageNum = data.readInt();
                    int tilewidth;
                    tilewidth = data.readInt();
                    int tileHeight;
                    tileHeight = data.readInt();
                    int pageWidth;
                    pageWidth = data.readInt();
                    int pageHeight;
                    pageHeight = data.readInt();
                    int offsetX;
                    offsetX = data.readInt();
                    int offsetY;
                    offsetY = data.readInt();
                    androidx.pdf.RenderParams renderParams;
                    renderParams = data.readTypedObject(androidx.pdf.RenderParams.CREATOR);
                    // All eight values were read in the proxy's write order, so each parameter
                    // receives the value the client gave for the same name.
                    android.graphics.Bitmap _result = this.getTileBitmap(pageNum, tilewidth, tileHeight, pageWidth, pageHeight, offsetX, offsetY, renderParams);
                    reply.writeNoException();
                    reply.writeTypedObject(_result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_getPageText:
                {
                    int pageNum;
                    pageNum = data.readInt();
                    java.util.List<android.graphics.pdf.content.PdfPageTextContent> _result = this.getPageText(pageNum);
                    reply.writeNoException();
                    // A list result goes through _Parcel.writeTypedList, the counterpart of the
                    // proxy's createTypedArrayList. A null list becomes -1 and each element
                    // carries its own null marker.
                    _Parcel.writeTypedList(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_searchPageText:
                {
                    int pageNum;
                    pageNum = data.readInt();
                    java.lang.String query;
                    query = data.readString();
                    java.util.List<android.graphics.pdf.models.PageMatchBounds> _result = this.searchPageText(pageNum, query);
                    reply.writeNoException();
                    // Matches are sent with the same size-prefixed encoding. An empty list is
                    // written as a count of 0 and arrives as an empty list, not null.
                    _Parcel.writeTypedList(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_selectPageText:
                {
                    int pageNum;
                    pageNum = data.readInt();
                    android.graphics.pdf.models.selection.SelectionBoundary start;
                    start = data.readTypedObject(android.graphics.pdf.models.selection.SelectionBoundary.CREATOR);
                    android.graphics.pdf.models.selection.SelectionBoundary stop;
                    stop = data.readTypedObject(android.graphics.pdf.models.selection.SelectionBoundary.CREATOR);
                    // start and stop are passed as read, either of which may be null if the client
                    // sent null.
                    android.graphics.pdf.models.selection.PageSelection _result = this.selectPageText(pageNum, start, stop);
                    reply.writeNoException();
                    reply.writeTypedObject(_result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_getPageExternalLinks:
                {
                    int pageNum;
                    pageNum = data.readInt();
                    java.util.List<android.graphics.pdf.content.PdfPageLinkContent> _result = this.getPageExternalLinks(pageNum);
                    reply.writeNoException();
                    _Parcel.writeTypedList(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_getPageGotoLinks:
                {
                    int pageNum;
                    pageNum = data.readInt();
                    java.util.List<android.graphics.pdf.content.PdfPageGotoLinkContent> _result = this.getPageGotoLinks(pageNum);
                    reply.writeNoException();
                    _Parcel.writeTypedList(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_getPageImageContent:
                {
                    int pageNum;
                    pageNum = data.readInt();
                    java.util.List<android.graphics.pdf.content.PdfPageImageContent> _result = this.getPageImageContent(pageNum);
                    reply.writeNoException();
                    // Image content uses the same list encoding as the text and link results
                    // above.
                    _Parcel.writeTypedList(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_isPdfLinearized:
                {
                    boolean _result = this.isPdfLinearized();
                    reply.writeNoException();
                    // Only the status header and this boolean make up the reply.
                    reply.writeBoolean(_result);
                    break;
                }
                case TRANSACTION_getFormType:
                {
                    int _result = this.getFormType();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case TRANSACTION_releasePage:
                {
                    int pageNum;
                    pageNum = data.readInt();
                    // After a void method only the status header is written. The proxy reads
                    // nothing more than that.
                    this.releasePage(pageNum);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_closePdfDocument:
                {
                    this.closePdfDocument();
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_getFormWidgetInfos:
                {
                    int pageNum;
                    pageNum = data.readInt();
                    java.util.List<android.graphics.pdf.models.FormWidgetInfo> _result = this.getFormWidgetInfos(pageNum);
                    reply.writeNoException();
                    _Parcel.writeTypedList(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_getFormWidgetInfosOfType:
                {
                    int pageNum;
                    pageNum = data.readInt();
                    int[] types;
                    // createIntArray gives null for a -1 length and a new array otherwise, so the
                    // filter the server sees is a copy of the client's array.
                    types = data.createIntArray();
                    java.util.List<android.graphics.pdf.models.FormWidgetInfo> _result = this.getFormWidgetInfosOfType(pageNum, types);
                    reply.writeNoException();
                    _Parcel.writeTypedList(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_applyEdit:
                {
                    int pageNum;
                    pageNum = data.readInt();
                    android.graphics.pdf.models.FormEditRecord record;
                    // The edit record is rebuilt from the request; the list of rectangles returned
                    // by applyEdit is what gets sent back.
                    record = data.readTypedObject(android.graphics.pdf.models.FormEditRecord.CREATOR);
                    java.util.List<android.graphics.Rect> _result = this.applyEdit(pageNum, record);
                    reply.writeNoException();
                    _Parcel.writeTypedList(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_write:
                {
                    android.os.ParcelFileDescriptor destination;
                    // The destination descriptor is received from the request and handed to write.
                    // This case itself does not close it.
                    destination = data.readTypedObject(android.os.ParcelFileDescriptor.CREATOR);
                    boolean removePasswordProtection;
                    removePasswordProtection = data.readBoolean();
                    this.write(destination, removePasswordProtection);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_getPageAnnotations:
                {
                    int pageNum;
                    pageNum = data.readInt();
                    androidx.pdf.annotation.models.PaginatedAnnotations _result = this.getPageAnnotations(pageNum);
                    reply.writeNoException();
                    reply.writeTypedObject(_result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_getBatchedPageAnnotations:
                {
                    int pageNum;
                    pageNum = data.readInt();
                    int batchIndex;
                    batchIndex = data.readInt();
                    // Both ints are passed through as read, so any batch index the client chose
                    // reaches getBatchedPageAnnotations.
                    androidx.pdf.annotation.models.PaginatedAnnotations _result = this.getBatchedPageAnnotations(pageNum, batchIndex);
                    reply.writeNoException();
                    reply.writeTypedObject(_result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_applyDraftEdits:
                {
                    java.util.List<androidx.pdf.DraftEditOperation> operations;
                    // The operations list is decoded into a new list with DraftEditOperation's
                    // creator. A -1 count from the proxy gives null here.
                    operations = data.createTypedArrayList(androidx.pdf.DraftEditOperation.CREATOR);
                    androidx.pdf.DraftEditResult _result = this.applyDraftEdits(operations);
                    reply.writeNoException();
                    reply.writeTypedObject(_result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_getTopPageObjectAtPosition:
                {
                    int pageNo;
                    pageNo = data.readInt();
                    android.graphics.PointF pointInPage;
                    pointInPage = data.readTypedObject(android.graphics.PointF.CREATOR);
                    int[] objectTypes;
                    objectTypes = data.createIntArray();
                    // The page number, point and type filter are passed in the order they were
                    // read, matching the proxy's writes.
                    androidx.pdf.annotation.models.PdfObject _result = this.getTopPageObjectAtPosition(pageNo, pointInPage, objectTypes);
                    reply.writeNoException();
                    reply.writeTypedObject(_result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                default:
                {
                // Codes not handled above go to Binder's own onTransact, and its return value
                // becomes this method's answer.
                return super.onTransact(code, data, reply, flags);
                }
            }
            // Returning true tells the Binder framework the code was handled and the reply is
            // complete.
            return true;
        }
        /**
         * Codes are consecutive offsets from FIRST_CALL_TRANSACTION, which is 1, so
         * openPdfDocument is code 1 and getTopPageObjectAtPosition is code 23. Proxy and Stub both
         * read these constants. Inserting or reordering an entry changes which method a given code
         * reaches for any peer built against the old numbering.
         */
        static final int TRANSACTION_openPdfDocument = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_numPages = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getPageDimensions = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getPageBitmap = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getTileBitmap = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_getPageText = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_searchPageText = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_selectPageText = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getPageExternalLinks = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_getPageGotoLinks = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_getPageImageContent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_isPdfLinearized = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_getFormType = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_releasePage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_closePdfDocument = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_getFormWidgetInfos = (android.os.IBinder.FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_getFormWidgetInfosOfType = (android.os.IBinder.FIRST_CALL_TRANSACTION + 16);
        static final int TRANSACTION_applyEdit = (android.os.IBinder.FIRST_CALL_TRANSACTION + 17);
        static final int TRANSACTION_write = (android.os.IBinder.FIRST_CALL_TRANSACTION + 18);
        static final int TRANSACTION_getPageAnnotations = (android.os.IBinder.FIRST_CALL_TRANSACTION + 19);
        static final int TRANSACTION_getBatchedPageAnnotations = (android.os.IBinder.FIRST_CALL_TRANSACTION + 20);
        static final int TRANSACTION_applyDraftEdits = (android.os.IBinder.FIRST_CALL_TRANSACTION + 21);
        /**
         * The highest offset, 22, keeps every code far below LAST_CALL_TRANSACTION, so each one
         * passes through the token check in onTransact.
         */
        static final int TRANSACTION_getTopPageObjectAtPosition = (android.os.IBinder.FIRST_CALL_TRANSACTION + 22);
    }
    /** Parcel helpers shared by the stub and the proxy. */
    class _Parcel {
        /** Writes the list size (or -1 for null) followed by each element as a typed object. */
        private static void writeTypedList(android.os.Parcel _aidl_parcel, java.util.List<? extends android.os.Parcelable> _aidl_list, int _aidl_parcelable_flags) {
            // The -1 count is the null form that createTypedArrayList recognises, so a null list
            // survives the trip as null rather than becoming empty.
            if (_aidl_list == null) {
                _aidl_parcel.writeInt(-1);
                return;
            }
            // The size is read once and written before the elements. The reader relies on this
            // count to know how many typed objects follow.
            final int _aidl_list_size = _aidl_list.size();
            _aidl_parcel.writeInt(_aidl_list_size);
            for (int _aidl_list_iter = 0; _aidl_list_iter < _aidl_list_size; _aidl_list_iter++) {
                // Each element is written with its own 0 or 1 marker, so a list may contain null
                // entries. A list of [a, null] is written as 2, then 1 and a, then 0.
                _aidl_parcel.writeTypedObject(_aidl_list.get(_aidl_list_iter), _aidl_parcelable_flags);
            }
        }
    }
    /**
     * The file descriptor and password are sent as a typed object and a string, and the int result
     * is returned exactly as the server produced it.
     */
    int openPdfDocument(android.os.ParcelFileDescriptor pfd, java.lang.String password) throws android.os.RemoteException;
    int numPages() throws android.os.RemoteException;
    androidx.pdf.models.Dimensions getPageDimensions(int pageNum) throws android.os.RemoteException;
    /**
     * width and height are sent as raw ints, so any value, including zero or negative, reaches the
     * implementation.
     */
    android.graphics.Bitmap getPageBitmap(int pageNum, int width, int height, androidx.pdf.RenderParams renderParams) throws android.os.RemoteException;
    android.graphics.Bitmap getTileBitmap(int pageNum, int tilewidth, int tileHeight, int pageWidth, int pageHeight, int offsetX, int offsetY, androidx.pdf.RenderParams renderParams) throws android.os.RemoteException;
    java.util.List<android.graphics.pdf.content.PdfPageTextContent> getPageText(int pageNum) throws android.os.RemoteException;
    java.util.List<android.graphics.pdf.models.PageMatchBounds> searchPageText(int pageNum, java.lang.String query) throws android.os.RemoteException;
    android.graphics.pdf.models.selection.PageSelection selectPageText(int pageNum, android.graphics.pdf.models.selection.SelectionBoundary start, android.graphics.pdf.models.selection.SelectionBoundary stop) throws android.os.RemoteException;
    java.util.List<android.graphics.pdf.content.PdfPageLinkContent> getPageExternalLinks(int pageNum) throws android.os.RemoteException;
    java.util.List<android.graphics.pdf.content.PdfPageGotoLinkContent> getPageGotoLinks(int pageNum) throws android.os.RemoteException;
    java.util.List<android.graphics.pdf.content.PdfPageImageContent> getPageImageContent(int pageNum) throws android.os.RemoteException;
    boolean isPdfLinearized() throws android.os.RemoteException;
    int getFormType() throws android.os.RemoteException;
    /**
     * Both sides treat this as a blocking two-way call, so a caller resumes only after the
     * implementation has run.
     */
    void releasePage(int pageNum) throws android.os.RemoteException;
    void closePdfDocument() throws android.os.RemoteException;
    java.util.List<android.graphics.pdf.models.FormWidgetInfo> getFormWidgetInfos(int pageNum) throws android.os.RemoteException;
    java.util.List<android.graphics.pdf.models.FormWidgetInfo> getFormWidgetInfosOfType(int pageNum, int[] types) throws android.os.RemoteException;
    java.util.List<android.graphics.Rect> applyEdit(int pageNum, android.graphics.pdf.models.FormEditRecord record) throws android.os.RemoteException;
    /**
     * removePasswordProtection is carried as a single boolean after the destination descriptor.
     */
    void write(android.os.ParcelFileDescriptor destination, boolean removePasswordProtection) throws android.os.RemoteException;
    androidx.pdf.annotation.models.PaginatedAnnotations getPageAnnotations(int pageNum) throws android.os.RemoteException;
    androidx.pdf.annotation.models.PaginatedAnnotations getBatchedPageAnnotations(int pageNum, int batchIndex) throws android.os.RemoteException;
    /**
     * The whole list of operations goes in one transaction, and one result object comes back for
     * it.
     */
    androidx.pdf.DraftEditResult applyDraftEdits(java.util.List<androidx.pdf.DraftEditOperation> operations) throws android.os.RemoteException;
    /**
     * objectTypes may be null or empty, and the two arrive as different values on the serving
     * side.
     */
    androidx.pdf.annotation.models.PdfObject getTopPageObjectAtPosition(int pageNo, android.graphics.PointF pointInPage, int[] objectTypes) throws android.os.RemoteException;
    /** The DESCRIPTOR. */
    public static final java.lang.String DESCRIPTOR = "androidx.pdf.PdfDocumentRemote";
}
