package backend

// placeholder: the paths of issue 9 are registered here
fun BackendServer.referralRoutes() {
}
