# Serves one function of an endpoint's code.R over the kernel link (R functions and custom R
# predictions).
#
# Link: connect to 127.0.0.1:$DKU_KERNEL_LINK_PORT, send $DKU_KERNEL_LINK_SECRET as the first
# block, then answer each request. A block is a 4-byte big-endian length and that many bytes of
# UTF-8 JSON; an answer is {"ok": true, "response": ...} or {"ok": false, "errorType", "message",
# "traceback"}. The server closing the connection ends the kernel.
#
# The first request {"codeFilePath", "functionName", "passArgumentsAsList", "resourceFolderPaths"}
# sources the R files of $DKU_SOURCE_LIB_R_PATH, then code.R, and answers {"ok", "reason"}. Each
# later request {"params", "usedAPIKey"} calls the function with the params as arguments (or as
# one list when passArgumentsAsList) and answers {"ok", "reason", "resp", "execTimeUS"}, without
# "resp" when the function returns NULL. The code finds the resource folder paths in "folders" and
# the caller's API key in "used_api_key".

suppressPackageStartupMessages(library(jsonlite))

dku.link <- local({
    con <- NULL

    send.block <- function(text) {
        bytes <- charToRaw(enc2utf8(text))
        writeBin(length(bytes), con, size = 4, endian = "big")
        writeBin(bytes, con)
        flush(con)
    }

    read.exactly <- function(n) {
        data <- raw(0)
        while (length(data) < n) {
            chunk <- readBin(con, "raw", n - length(data))
            if (length(chunk) == 0) return(NULL)
            data <- c(data, chunk)
        }
        data
    }

    list(
        connect = function() {
            # A blocking read waits at most "timeout" seconds: the kernel must wait for requests
            # as long as it lives.
            con <<- socketConnection(host = "127.0.0.1", port = as.integer(Sys.getenv("DKU_KERNEL_LINK_PORT")),
                                     blocking = TRUE, open = "r+b", timeout = 100000000)
            send.block(Sys.getenv("DKU_KERNEL_LINK_SECRET"))
        },
        receive = function() {
            header <- read.exactly(4)
            if (is.null(header)) return(NULL)
            n <- readBin(header, "integer", size = 4, endian = "big")
            data <- if (n > 0) read.exactly(n) else raw(0)
            if (is.null(data)) return(NULL)
            text <- rawToChar(data)
            Encoding(text) <- "UTF-8"
            fromJSON(text, simplifyVector = TRUE, simplifyDataFrame = FALSE, simplifyMatrix = FALSE)
        },
        send = function(text) send.block(text),
        close = function() close(con)
    )
})

dku.to.json <- function(x) {
    as.character(toJSON(x, auto_unbox = TRUE, null = "null", na = "null", digits = NA, force = TRUE))
}

dku.server <- local({
    fn <- NULL
    as.list.args <- FALSE
    code.env <- NULL

    source.libs <- function() {
        paths <- strsplit(Sys.getenv("DKU_SOURCE_LIB_R_PATH"), ":", fixed = TRUE)[[1]]
        for (p in paths[nzchar(paths)]) {
            files <- if (dir.exists(p)) sort(list.files(p, pattern = "\\.[Rr]$", recursive = TRUE, full.names = TRUE)) else p
            for (f in files[grepl("\\.[Rr]$", files) & file.exists(files)]) source(f, local = globalenv())
        }
    }

    start <- function(req) {
        path <- req$codeFilePath
        name <- req$functionName
        env <- new.env(parent = globalenv())
        folders <- req$resourceFolderPaths
        assign("folders", if (is.null(folders)) character(0) else folders, envir = env)
        assign("used_api_key", NULL, envir = env)
        load.error <- tryCatch({
            source.libs()
            sys.source(path, envir = env, keep.source = FALSE)
            NULL
        }, error = function(e) paste0("Failed to load ", path, ": ", conditionMessage(e)))
        if (!is.null(load.error)) return(list(ok = FALSE, reason = load.error))
        if (is.null(name) || !exists(name, envir = env, inherits = FALSE)) {
            return(list(ok = FALSE, reason = paste0("Function ", name, " not found in ", path)))
        }
        f <- get(name, envir = env, inherits = FALSE)
        if (!is.function(f)) return(list(ok = FALSE, reason = paste0(name, " in ", path, " is not a function")))
        fn <<- f
        code.env <<- env
        as.list.args <<- isTRUE(req$passArgumentsAsList)
        list(ok = TRUE)
    }

    call <- function(req) {
        params <- req$params
        if (is.null(params)) params <- list()
        assign("used_api_key", req$usedAPIKey, envir = code.env)
        before <- Sys.time()
        result <- tryCatch(
            list(value = if (as.list.args) fn(params) else do.call(fn, as.list(params))),
            error = function(e) list(error = conditionMessage(e)))
        exec.time.us <- round(as.numeric(difftime(Sys.time(), before, units = "secs")) * 1e6)
        if (!is.null(result$error)) {
            return(list(ok = FALSE, reason = result$error, execTimeUS = exec.time.us))
        }
        ret <- list(ok = TRUE, execTimeUS = exec.time.us)
        if (!is.null(result$value)) ret$resp <- result$value
        ret
    }

    list(handle = function(req) if (is.null(fn)) start(req) else call(req))
})

dku.link$connect()
repeat {
    req <- dku.link$receive()
    if (is.null(req)) break
    answer <- tryCatch(
        dku.to.json(list(ok = TRUE, response = dku.server$handle(req))),
        error = function(e) dku.to.json(list(ok = FALSE, errorType = class(e)[1], message = conditionMessage(e),
                                              traceback = paste(deparse(conditionCall(e)), collapse = "\n"))))
    dku.link$send(answer)
}
dku.link$close()
